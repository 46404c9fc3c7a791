/*
 * Activity that lets the user browse directories under external storage and open a folio. A path
 * can come from typing in the EditText, from the BACK button or from tapping a list row. Each of
 * these flows through afterTextChanged into setBaseDirectory, which rebuilds the sorted
 * subdirectory list and refreshes the adapter. Tapping a row opens the directory through
 * FolioOpenController when it holds a Folio.xml entry; otherwise its path is written back into the
 * text field, which navigates into it. The current path is a static field, so a new instance of
 * the activity starts where the last one stopped.
 */
package is.today.restaurants.placeholder;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import is.today.restaurants.MainApplication;
import is.today.restaurants.analytics.TrackerService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.library.FolioOpenController;
import is.today.restaurants.utils.DpsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SdcardBrowserActivity extends DpsActivity {

    //region Static Members

    static private String _baseDirectory = "/";

    //endregion

    //region Members

    @Inject
    TrackerService _trackerService;
    @Inject
    FolioOpenController _folioOpenController;

    /**
     * Subdirectories of the current base directory
     */
    private List<File> _folioDirectories = null;
    /**
     * Monitor held by buildDirectoryList while it replaces the list.
     */
    private Object _dataHandle = new Object();
    private FolioListView _listView = null;
    private FolioListAdapter _adapter = null;
    private FolioListLayout _view = null;
    private EditText _edit = null;
    private Button _backButton = null;

    //endregion

    //region Initialization

    @SuppressWarnings("unused")
    public SdcardBrowserActivity() {
        // Fills the @Inject fields from the application's object graph as soon as the activity is
        // constructed.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    //endregion

    //region DpsActivity Overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ALWAYS_HIDDEN keeps the soft keyboard from showing when the window gains focus, even
        // though the path field can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The adapter must exist before setBaseDirectory, which calls notifyDataSetChanged on it.
        _adapter = new FolioListAdapter();
        setBaseDirectory(_baseDirectory);

        _listView = new FolioListView(this);        //generate a list view object
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        _listView.setLayoutParams(params);

        // Building this layout creates _edit and the BACK button, with the field prefilled from
        // the static path.
        _view = new FolioListLayout(this);

        //and assign it to this layout
        _listView.setAdapter(_adapter);
        _view.addView(_listView);

        setContentView(_view);

        // Puts the cursor at the end of the path; this must come after FolioListLayout is built,
        // because _edit is created there.
        _edit.setSelection(_edit.getText().length());
    }

    //endregion

    //region Methods

    public void setBaseDirectory(String baseDirectory) {
        // Setting the text field's content runs this through afterTextChanged, so every kind of
        // navigation ends here.
        _baseDirectory = baseDirectory;
        buildDirectoryList();
        _adapter.notifyDataSetChanged();
    }

    /**
     * Replaces _folioDirectories with the sorted subdirectories of the storage root plus the base
     * directory, dropping plain files. For example, base "/Download" lists the directories inside
     * <storage>/Download. If the path is missing, is a file, or listFiles returns null, the
     * previous list stays in place and the problem is only logged.
     */
    private void buildDirectoryList() {
        synchronized (_dataHandle) {
            File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + _baseDirectory);
            if (path.exists()) {
                if (path.isDirectory()) {
                    File[] directories = path.listFiles();
                    if (directories != null) {
                        _folioDirectories = new ArrayList<File>();
                        for (File dir : directories) {
                            if (dir != null && dir.isDirectory()) {
                                _folioDirectories.add(dir);
                            }
                        }
                        // File's natural order compares path names, so rows appear in path order.
                        Collections.sort(_folioDirectories);
                    }
                } else {
                    DpsLog.e(DpsLogCategory.TEMPORARY, "Path is not a directory: %s", path);
                }
            } else {
                DpsLog.e(DpsLogCategory.TEMPORARY, "Directory does not exist: %s", path);
            }
        }
    }

    /*
     * called when one of the list items gets clicked:
     * if the selected directory contains a Folio.xml file, the folio is opened,
     * otherwise we navigate into that directory by updating the path in the edit text
     */
    public void onFileSelected(File selFile) {
        //determine whether the file is a folio directory
        boolean isFolioDir = false;
        // listFiles returns null when selFile is not a directory or cannot be read, which leaves
        // isFolioDir false.
        File[] directories = selFile.listFiles();
        if (directories != null) {
            for (File dir : directories) {
                // The name comparison ignores case, so folio.xml or FOLIO.XML also mark a folio
                // directory.
                if (dir != null && "Folio.xml".compareToIgnoreCase(dir.getName()) == 0) {
                    isFolioDir = true;
                }
            }
        }

        // A folio directory is opened. Otherwise the storage-root prefix is stripped, so
        // <storage>/Download/abc becomes /Download/abc, and setting that text triggers
        // afterTextChanged, which navigates into it.
        if (isFolioDir) {
            _folioOpenController.openFolio(selFile);
        } else {
            //try to navigate into that subdirectory
            _edit.setText(selFile.getAbsolutePath().replace(Environment.getExternalStorageDirectory().getAbsolutePath(), ""));
        }
    }

    //endregion

    //region Classes

    /*
     * this class acts as the data provider for our listview, exposing the directory list
     */
    public class FolioListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reports zero rows until a directory scan has succeeded.
            return _folioDirectories == null ? 0 : _folioDirectories.size();
        }

        @Override
        public File getItem(int i) {
            return _folioDirectories != null && i >= 0 && i < _folioDirectories.size() ? _folioDirectories.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            // Every row shares id 0; the click handler resolves rows by position instead.
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // Builds a new TextView on each call rather than reusing convertView.
            TextView view = null;
            if (_folioDirectories != null && i >= 0 && i < _folioDirectories.size()) {
                view = new TextView(parent.getContext());
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT
                );
                view.setLayoutParams(params);
                File file = getItem(i);
                if (file != null) {
                    view.setText(file.getName());

                    // Rows whose directory holds a file named exactly Folio.xml get a green
                    // background; this check, unlike onFileSelected, is case-sensitive.
                    File folioFile = new File(file.getAbsoluteFile() + "/Folio.xml");
                    if (folioFile != null && folioFile.isFile()) {
                        view.setBackgroundColor(Color.GREEN);
                    }
                }

                // 20sp text with 20 pixels of padding above and below.
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                view.setPadding(0, 20, 0, 20);
            }

            //todo: make this nicer using holder pattern
            return view;
        }
    }

    /*
     * this class is used to bind our list view to the click event handler
     */
    public class FolioListView extends ListView {
        public FolioListView(Context context) {
            super(context);
            init();
        }

        private void init() {
            setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The position is checked against the current list, which setBaseDirectory may
                    // have replaced since the row was drawn.
                    if (_folioDirectories != null && i >= 0 && i < _folioDirectories.size()) {
                        onFileSelected(_folioDirectories.get(i));
                    }
                }
            });
        }
    }

    /*
     * a new class that extends around the linear layout to provide our edit text input as well as a button
     */
    public class FolioListLayout extends LinearLayout {
        public FolioListLayout(Context context) {
            super(context);
            init();
        }

        private void init() {
            setOrientation(LinearLayout.VERTICAL);
            setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.MATCH_PARENT));

            LinearLayout panel = new LinearLayout(getContext());
            panel.setOrientation(LinearLayout.HORIZONTAL);
            panel.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            panel.setPadding(0, 20, 0, 20);

            _edit = new EditText(getContext());
            _edit.setBackgroundColor(Color.LTGRAY);
            _edit.setText(_baseDirectory);
            // NO_SUGGESTIONS turns off keyboard suggestions while the path is typed.
            _edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            _edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Every change, whether typed or set from code, rebuilds the directory list
                    // immediately, and the cursor is then moved back to the end.
                    if (editable != null) {
                        setBaseDirectory(editable.toString());
                        _edit.setSelection(_edit.getText().length());
                    }
                }
            });

            _backButton = new Button(getContext());
            _backButton.setText("BACK");
            _backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            _backButton.setPadding(0, 20, 0, 20);
            _backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    //navigate up a level
                    if (_baseDirectory != null) {
                        // Drops the last path segment. "/a/b" gives "/a"; with a trailing slash,
                        // "/a/b/" is first cut to "/a/b" and then to "/a". A single segment such
                        // as "/a", or a path with no slash at all, gives "/".
                        int pos = _baseDirectory.lastIndexOf('/');
                        if (pos > 0) {
                            String path;
                            if (pos >= _baseDirectory.length() - 1) {
                                String temp = _baseDirectory.substring(0, pos);
                                pos = temp.lastIndexOf('/');
                                path = pos >= 0 ? temp.substring(0, pos) : "/";
                            } else {
                                path = _baseDirectory.substring(0, pos);
                            }
                            // Setting the text triggers afterTextChanged, which does the actual
                            // navigation.
                            _edit.setText(path);
                        } else {
                            _edit.setText("/");
                        }
                    }
                }
            });

            // The button comes before the field in the horizontal row, and the row sits above the
            // list that onCreate adds afterwards.
            panel.addView(_backButton);
            panel.addView(_edit);
            addView(panel);
        }
    }

    //endregion
}
