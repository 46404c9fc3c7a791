/*
 * List view that shows the library's cover rows and chooses how many covers each row holds from
 * its measured width. Construction injects services from the application graph, reads the spacing
 * attributes, adds header views (an optional entitlement banner and a spacer), and subscribes to
 * LibraryModel changes. onMeasure then pushes a column count into the attached CoverAdapter, which
 * builds its rows from that count. The banner shows only when it is configured and not auto-hidden
 * for a signed-in user, and a change to the signed-in state re-evaluates this on the UI thread.
 */
package is.today.restaurants.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.model.Orientation;
import is.today.restaurants.model.PropertyChange;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.utils.AssetUtils;
import is.today.restaurants.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;

public class CoverGridView extends ListView {

  @Inject DeviceUtils _deviceUtils;
  @Inject SettingsService _settingsService;
  @Inject LibraryModel _libraryModel;
  @Inject AssetUtils _assetUtils;

  private CoverAdapter _adapter = null;
  private int _verticalSpacing = 0;
  private int _horizontalSpacing = 0;
  private Context _context;
  private AttributeSet _attrs;
  private float _dpiMultiplier;
  private Boolean _bannerAutoHide;
  private boolean _bannerAvailable = false;
  private EntitlementBannerView _entitlementBanner;

  /**
   * Reacts only to the isSignedIn property, and only when the wanted banner state differs from
   * what is currently shown. The visibility change is posted so that it runs on the view's UI
   * thread.
   */
  private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
    @Override
    public void onDispatch(final List<PropertyChange<LibraryModel>> propertyChanges) {
      for (PropertyChange<LibraryModel> propertyChange : propertyChanges) {
        if (propertyChange.getPropertyName().equals("isSignedIn") && canShowEntitlementBanner() != isShowingEntitlementBanner()) {
          post(new Runnable() {
            @Override
            public void run() {
              if (!canShowEntitlementBanner()) {
                _entitlementBanner.setVisibility(View.GONE);
              }
              else {
                _entitlementBanner.setVisibility(View.VISIBLE);
              }
            }
          });
        }
      }
    }
  };

  public CoverGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
    MainApplication mainApplication = (MainApplication)context.getApplicationContext();
    // Injection has to come before processAttributes, which reads _settingsService and
    // _assetUtils, and before the signal registration, which uses _libraryModel.
    mainApplication.getApplicationGraph().inject(this);
    _context = context;
    _attrs = attrs;
    processAttributes();
    // Pixels per density-independent unit, based on horizontal physical dpi: an xdpi of 320 gives
    // 2.0.
    _dpiMultiplier = getResources().getDisplayMetrics().xdpi / 160F;
    _libraryModel.getChangedSignal().add(_changeHandler);
  }

  public CoverGridView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
    _context = context;
    _attrs = attrs;
    processAttributes();
    _dpiMultiplier = getResources().getDisplayMetrics().xdpi / 160F;
    _libraryModel.getChangedSignal().add(_changeHandler);
  }

  private void processAttributes() {
    _bannerAutoHide = _settingsService.getBoolean("AutoHideEntitlementBanner");
    _bannerAvailable = _assetUtils.evaluateBannerAvailability();
    TypedArray attributes = _context.obtainStyledAttributes(_attrs,
        R.styleable.CoverGridView);

    // Either spacing defaults to 0 when unset.
    _verticalSpacing = attributes.getDimensionPixelOffset(R.styleable.CoverGridView_android_verticalSpacing, 0);

    _horizontalSpacing = attributes.getDimensionPixelOffset(R.styleable.CoverGridView_android_horizontalSpacing, 0);

    // Headers are added here during construction, before setAdapter can run. They use
    // _verticalSpacing, so they are added after the spacing is read.
    addHeaders();

    attributes.recycle();
  }

  @Override
  public void setAdapter(ListAdapter adapter) {
    // Only a CoverAdapter is attached; any other adapter is ignored. Spacing is handed over before
    // super.setAdapter so that rows built for the first layout already use it.
    if (adapter instanceof CoverAdapter) {
      ((CoverAdapter)adapter).setSpacing(_horizontalSpacing, _verticalSpacing);
      super.setAdapter(adapter);
      _adapter = (CoverAdapter)adapter;
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    // performs measurement of this listview, still need to set number of columns
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // width in density-independent units decides how many columns fit
    float width = ((float)getMeasuredWidth()) / _dpiMultiplier;
    // Column thresholds are in density-independent units. A 1080 px wide view at a multiplier of
    // 2.0 is 540 units, which gives 3 columns in portrait and 4 in landscape. setNumColumns
    // refreshes the adapter only when the count changes.
    if (_adapter != null) {
      if (_deviceUtils.getCurrentOrientation() == Orientation.PORTRAIT) {
        if (width < 300) {
          _adapter.setNumColumns(1);
        }
        else if (width < 512) {
          _adapter.setNumColumns(2);
        }
        else if (width < 1024) {
          _adapter.setNumColumns(3);
        }
        else {
          _adapter.setNumColumns(4);
        }
      }
      else {
        if (width < 400) {
          _adapter.setNumColumns(2);
        }
        else if (width < 500) {
          _adapter.setNumColumns(3);
        }
        else if (width < 700) {
          _adapter.setNumColumns(4);
        }
        else if (width < 1024) {
          _adapter.setNumColumns(5);
        }
        else {
          _adapter.setNumColumns(6);
        }
      }
    }
  }

  private void addHeaders() {
    addEntitlementBanner();

    // spacer header as tall as the vertical spacing
    View actionBarHackHeader = new View(getContext());
    actionBarHackHeader.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _verticalSpacing));
    // Spacer header as tall as the vertical spacing, added after the banner so that it sits below
    // it.
    addHeaderView(actionBarHackHeader);
  }

  private void addEntitlementBanner() {
    if (entitlementBannerConfigured()) {
      LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
          Context.LAYOUT_INFLATER_SERVICE);
      // Inflated without a parent. The banner starts GONE and is shown only once
      // canShowEntitlementBanner allows it.
      View inflatedView = inflater.inflate(R.layout.entitlement_banner, null);
      _entitlementBanner = (EntitlementBannerView)inflatedView.findViewById(R.id.bannerLayout);
      _entitlementBanner.setVisibility(View.GONE);
      addHeaderView(inflatedView);

      if (canShowEntitlementBanner()) {
        _entitlementBanner.setVisibility(View.VISIBLE);
      }
    }
  }

  private boolean canShowEntitlementBanner() {
    // A null AutoHideEntitlementBanner setting counts as false, so in that case the banner is
    // hidden only when it is not configured.
    return entitlementBannerConfigured() && !(_libraryModel.isSignedIn() && _bannerAutoHide != null && _bannerAutoHide);
  }

  private boolean entitlementBannerConfigured() {
    return _bannerAvailable && !_settingsService.isAdobeContentViewer();
  }

  private boolean isShowingEntitlementBanner() {
    // Checking the configuration first keeps _entitlementBanner, which is set only when the banner
    // is configured, from being read while it is null.
    return entitlementBannerConfigured() && _entitlementBanner.getVisibility() != View.GONE;
  }

}
