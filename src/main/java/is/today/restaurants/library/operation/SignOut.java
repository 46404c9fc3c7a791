/*
 * Signs the user out, then brings each folio in the library model into line with what the user is
 * still entitled to. doWork always logs out first, then takes one of two paths chosen by the
 * settings service. One path cancels running downloads and drops every folio that is not
 * installed. The other groups folios by product id, cancels paid downloads and rewrites
 * entitlement data from the server; when offline or when the fetch fails, it falls back to
 * clearing integrator entitlements. Folio changes go through updateWith with the operation's key,
 * and the model is persisted only when an update reported a change.
 */
package is.today.restaurants.library.operation;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import is.today.restaurants.auth.AuthenticationProvider;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.entitlement.Entitlement;
import is.today.restaurants.entitlement.EntitlementService;
import is.today.restaurants.entitlement.exceptions.EntitlementException;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.vo.FolioDescriptor;
import is.today.restaurants.persistence.PersistenceManager;
import is.today.restaurants.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignOut extends Operation<Void> {

    @Inject
    AuthenticationProvider _authenticationProvider;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    SettingsService _settingsService;

    protected SignOut() {
        super(true);
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // Must run after injection, because it reads the injected library model, which it sets as
        // the operation's owner.
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable {
        // Set when any folio update reports a change, so the model is written at most once on this
        // path.
        boolean libraryTouched = false;

        _authenticationProvider.logout();

        if (_settingsService.isAdobeContentViewer()) {
            doWorkForAdobeContentViewer();
        } else {
            // Step 1: Cancel all pending downloads for entitled folios, organize the folios
            // by producId and build a set of all the productIds to search for.

            Multimap<String, Folio> foliosByProductId = HashMultimap.create();

            // Folios with no product id never enter the map, so neither the entitlement pass nor
            // the clearing pass below touches them. Free folios are still grouped but keep their
            // downloads running.
            for (Folio folio : _libraryModel.getFolios().values()) {
                // make sure we have a product id
                if (Strings.isNullOrEmpty(folio.getProductId()))
                    continue;

                foliosByProductId.put(folio.getProductId(), folio);

                // if we have a free folio, don't worry about it
                if (folio.isFree())
                    continue;

                // if we have a downloading, or update pending entitlled folio, then cancel it
                if (folio.isDownloading() && folio.getEntitlementType() != null) {
                    // Only downloads are cancelled; other state-changing operations on a
                    // downloading folio are left alone.
                    Operation stateChangingOperation = folio.getCurrentStateChangingOperation();
                    if (stateChangingOperation != null
                            && stateChangingOperation instanceof BaseFolioDownload)
                        stateChangingOperation.cancel();
                }
            }

            // Step 2: ask the server for entitlements

            if (_networkUtils.isOnline()) {
                try {
                    List<Entitlement> entitlements = _entitlementService.getEntitlements();
                    // A null list changes nothing, so folios keep their current entitlement data.
                    if (entitlements != null) {
                        for (Entitlement entitlement : entitlements) {
                            // Multimap.get returns an empty collection rather than null for an
                            // unknown product id, so isEmpty is the not-found case.
                            Collection<Folio> folios = foliosByProductId.get(entitlement.productId);
                            if (folios.isEmpty()) {
                                DpsLog.e(DpsLogCategory.AUTHENTICATION,
                                        "A pending update for folio with product id %s" +
                                                "could not complete because the folio could not be found.",
                                        entitlement.productId);
                                continue;
                            }
                            for (Folio folio : folios) {
                                FolioDescriptor folioDescriptor = new FolioDescriptor();
                                folioDescriptor.id = folio.getId();
                                folioDescriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
                                folioDescriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                                folioDescriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
                                // updateWith sits left of the OR so it still runs after an earlier
                                // folio has set the flag; reversed, short-circuiting would skip
                                // every later update.
                                libraryTouched = folio.updateWith(_key, folioDescriptor) || libraryTouched;
                            }
                            // Remove the productId after we process it so that anything that is
                            // left in the map is sheep that are now is the black (non-entitled) flock.
                            foliosByProductId.removeAll(entitlement.productId);
                        }

                        // Whatever is left has no entitlement on the server. Example: map A→{f1},
                        // C→{f2} with entitlements for A and B gives f1 A's data, only logs B, and
                        // lets f2 reach this loop to have its type blanked.
                        for (Folio folio : foliosByProductId.values()) {
                            FolioDescriptor folioDescriptor = new FolioDescriptor();
                            folioDescriptor.id = folio.getId();
                            folioDescriptor.entitlementType = "";
                            libraryTouched = folio.updateWith(_key, folioDescriptor) || libraryTouched;
                        }

                        if (libraryTouched) {
                            _libraryModel.persist();
                            // already persisted, no need to persist again below
                            libraryTouched = false;
                        }
                    }
                } catch (EntitlementException e) {
                    DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "exception while trying to get entitlements.");

                    // If the fetch failed midway, processed ids are already gone from the map and
                    // earlier updates are kept in the flag. Only the remaining folios are checked.
                    libraryTouched = clearIntegratorEntitlements(foliosByProductId.values()) || libraryTouched;
                }
            } else {
                libraryTouched = clearIntegratorEntitlements(foliosByProductId.values()) || libraryTouched;
            }

            if (libraryTouched)
                _libraryModel.persist();
        }
    }


    /**
     * Cancels the download of every folio, whatever its entitlement, and removes each folio that
     * is not installed. The model is updated and persisted before each removed folio's own data is
     * unpersisted; when all folios are installed nothing is written.
     */
    private void doWorkForAdobeContentViewer() throws Throwable {
        // 1) Cancel all pending folio downloads
        // 2) Collect all folios that are not installed
        // 3) Remove those folios from the library and unpersist them

        List<Folio> folios = new ArrayList<>();

        for (Folio folio : _libraryModel.getFolios().values()) {
            Operation stateChangingOperation = folio.getCurrentStateChangingOperation();
            if (stateChangingOperation instanceof BaseFolioDownload) {
                stateChangingOperation.cancel();
            }
            if (!folio.isInstalled()) {
                folios.add(folio);
            }
        }
        if (folios.size() > 0) {
            _libraryModel.removeFolios(_key, folios);
            _libraryModel.persist();
            for (Folio folio : folios) {
                folio.unpersist();
            }

        }
    }

    /**
     * Blanks the entitlement type of folios whose type is exactly integrator and reports whether
     * any update changed a folio. A null type fails the equals check, and an empty collection
     * returns false.
     */
    private boolean clearIntegratorEntitlements(Collection<Folio> folios) {
        boolean libraryTouched = false;
        for (Folio folio : folios) {
            if ("integrator".equals(folio.getEntitlementType())) {
                FolioDescriptor folioDescriptor = new FolioDescriptor();
                folioDescriptor.id = folio.getId();
                folioDescriptor.entitlementType = "";
                libraryTouched = folio.updateWith(_key, folioDescriptor) || libraryTouched;
            }
        }
        return libraryTouched;
    }
}
