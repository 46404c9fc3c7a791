/*
 * Exposes library operations (downloads, previews, updates, archives, purchases, sign-in and
 * sign-out, folio info) to JavaScript as "transactions". An add request creates an operation
 * through OperationFactory, records it in _allOperations, attaches signal handlers and broadcasts
 * it. A call request finds the operation by the id in its path and starts, pauses, resumes,
 * cancels or suspends it. State, progress and removal signals come back through the handlers and
 * go out as JSON updates under _allTransactions, with failures turned into numeric error codes
 * before the remove message. The handlers are built in init() during onActivate, so operations
 * should only be registered after activation.
 */
package is.today.restaurants.jsapi;

import android.app.Activity;

import com.google.common.base.Strings;

import is.today.restaurants.LibraryActivity;
import is.today.restaurants.MainApplication;
import is.today.restaurants.ViewerException;
import is.today.restaurants.ViewerExceptionCode;
import is.today.restaurants.auth.AuthenticationProvider;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.entitlement.exceptions.EntitlementException;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.library.operation.BaseFolioDownload;
import is.today.restaurants.library.operation.FolioArchive;
import is.today.restaurants.library.operation.FolioDownload;
import is.today.restaurants.library.operation.FolioDownloadProgress;
import is.today.restaurants.library.operation.FolioPurchase;
import is.today.restaurants.library.operation.FolioUpdate;
import is.today.restaurants.library.operation.GetFolioInfo;
import is.today.restaurants.library.operation.LibraryUpdate;
import is.today.restaurants.library.operation.LoadPreview;
import is.today.restaurants.library.operation.Operation;
import is.today.restaurants.library.operation.OperationFactory;
import is.today.restaurants.library.operation.OperationManager;
import is.today.restaurants.library.operation.OperationOwner;
import is.today.restaurants.library.operation.OperationState;
import is.today.restaurants.library.operation.ViewFolio;
import is.today.restaurants.library.operation.exceptions.DistributionException;
import is.today.restaurants.library.operation.exceptions.FolioDownloadException;
import is.today.restaurants.library.operation.exceptions.ManifestRetrievalFailedException;
import is.today.restaurants.library.operation.exceptions.MetadataRetrievalFailedException;
import is.today.restaurants.library.operation.exceptions.NetworkUnavailableException;
import is.today.restaurants.library.operation.exceptions.OperationException;
import is.today.restaurants.library.operation.exceptions.PartDownloadException;
import is.today.restaurants.library.operation.exceptions.PurchasingException;
import is.today.restaurants.library.operation.exceptions.SectionDownloadException;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.Orientation;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance per graph means the handler fields and _allOperations are shared by every
 * transaction this bridge tracks.
 */
@Singleton
public class TransactionApi extends JsApiService {
    /**
     * These fields are set by the inject adapter after construction, so the constructor and field
     * initializers cannot use them.
     */
    @Inject OperationFactory _libraryOperationFactory;
    @Inject AuthenticationProvider _authenticationProvider;
    @Inject LibraryModel _libraryModel;
    @Inject OperationManager _operationManager;
    @Inject BackgroundExecutor _executor;

    /**
     * Every handler field is null until init() runs, so registering an operation before onActivate
     * would attach null handlers.
     */
    private Signal.Handler<Operation<Void>> _operationStateChangeHandler = null;
    private Signal.Handler<Operation<Void>> _operationRemovedHandler;
    /**
     * The download handlers are separate fields only because download signals carry
     * Operation<FolioDownloadProgress>. onOperationRemove detaches them by these same references.
     */
    private Signal.Handler<Operation<FolioDownloadProgress>> _downloadCompleteHandler = null;
    private Signal.Handler<Operation<FolioDownloadProgress>> _downloadStateChangeHandler = null;
    private Signal.Handler<Operation<FolioDownloadProgress>> _downloadProgressHandler = null;

    // Operations whose signal handlers are registered, keyed by operation id
    protected Map<String, Operation<?>> _allOperations = new HashMap<String, Operation<?>>();

	/**
	 * Empty on purpose: all dependencies arrive by field injection after construction.
	 */
	@Inject
	public TransactionApi() {
	}

    @Override
    public String getName() {
        // This name also begins the path that call() strips by fixed length and the path built in
        // sendTransactionAdd, so changing it means changing TRANSACTION_PATH_PREFIX too.
        return "transactionManager";
    }

    @Override
    public JSONObject onActivate() {
        // Creating the handlers before delegating ensures they exist before any later add or
        // getInitJson registers an operation.
        init();

        return super.onActivate();
    }

    private void init() {
        // The plain-operation and download variants route to the same onOperationRemove and
        // onOperationStateChange methods; only their generic types differ.
        _operationRemovedHandler = new Signal.Handler<Operation<Void>>() {
            @Override
            public void onDispatch(Operation<Void> operation) {
                onOperationRemove(operation);
            }
        };

        _operationStateChangeHandler = new Signal.Handler<Operation<Void>>() {
            @Override
            public void onDispatch(Operation<Void> operation) {
                onOperationStateChange(operation);
            }
        };

        _downloadCompleteHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation) {
                onOperationRemove(operation);
            }
        };

        _downloadStateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation) {
                onOperationStateChange(operation);
            }
        };

        _downloadProgressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
            // Starting at -1, which no ratio of byte counts in the usual range produces, makes the
            // first progress dispatch always send an update, even at 0.
            private int _lastProgress = - 1;

            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation) {
                try {
                    FolioDownloadProgress progress = operation.getProgress();
                    // One handler instance serves every download, so _lastProgress holds the last
                    // value sent for whichever operation dispatched most recently. progressPerMille is progress
                    // in tenths of a percent, and an update goes out only when that value changes.
                    // For example, 512 of 2048 bytes gives 250. A total of 0 makes the double
                    // division NaN or Infinity, which the int cast turns into 0 or
                    // Integer.MAX_VALUE.
                    int progressPerMille = (int) (1000.0D * progress.getBytesDownloaded() / progress.getTotalBytes());
                    if (progressPerMille != _lastProgress) {
                        _lastProgress = progressPerMille;
                        // The update carries the coarse step (0, 1 or 2) and the percentage, not
                        // the per-mille value used for de-duplication.
                        JSONObject res = new JSONObject();
                        res.put("step", getDownloadStep(operation));
                        res.put("progress", normalizeProgress(progress));
                        sendTransactionUpdate(res, operation);
                    }
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };
    }

    /**
     * Builds the snapshot JSON {"path": name, "update": {"_allTransactions": [...]}} of the
     * manager's current operations. Each listed operation is also registered here, so its later
     * changes stream to JavaScript. On a JSON failure the whole result is null rather than a
     * partial object.
     */
    @Override
    protected JSONObject getInitJson() {
        JSONObject initJson = null;
        try {
            initJson = new JSONObject();
            initJson.put("path", getName());

            JSONObject initJsonUpdate = new JSONObject();
            JSONArray transactions = new JSONArray();


            final Map<String, Operation<?>> currentOperations = _operationManager.getCurrentOperations().clone();
            for (Operation<?> operation : currentOperations.values()) {
                OperationOwner owner = operation.getOwner();
                // Only folio-owned operations are listed and registered. Others, such as sign-in,
                // are neither reported nor reachable through call().
                if (owner != null && owner instanceof Folio) {
                    Folio folio = (Folio)owner;
                    JSONObject json = getOperationPropsJSON(operation);
                    // The id, folio and type keys are added to the same props object that
                    // getOperationPropsJSON builds for updates, so a listed entry matches what add
                    // would have echoed.
                    json.put("id", operation.getId());
                    json.put("folio", folio.getId());
                    json.put("type", getOperationType(operation));
                    transactions.put(json);

                    // Registration puts the operation into _allOperations, which is what lets
                    // call() reach an operation that was started before this bridge activated.
                    registerSignalHandler(operation.getId(),operation);
                }
            }

            initJsonUpdate.put("_allTransactions", transactions);

            initJson.put("update", initJsonUpdate);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            initJson = null;
        }

        return initJson;
    }

    @Override
    protected void add(JsApiAction jsApiAction) {
        try {
            // getString throws JSONException when type or id is missing. The catch below then only
            // logs, so no add or remove message is sent for that request.
            String type = jsApiAction.data.getString("type");
            String operationId = jsApiAction.data.getString("id");
            // optString returns an empty string for a missing folio key, hence the isNullOrEmpty
            // test. An id not found in the model leaves folio null, so every folio-based type then
            // creates nothing.
            String folioId = jsApiAction.data.optString("folio");
            // The request data is rebroadcast unchanged as the add message, so other mediators see
            // the same id and type the sender chose.
            JSONObject requestResult = jsApiAction.data;
            Operation<?> operation = null;
            Folio folio = null;

            if (!Strings.isNullOrEmpty(folioId)) {
                folio = _libraryModel.getFolios().get(folioId);
            }

            if (type.equals("LibraryUpdateTransaction")) {
                // Library-wide operations are created only while no state-changing operation is
                // running. Otherwise operation stays null and the sender gets a remove.
                if (_libraryModel.getCurrentStateChangingOperation() == null) {
                    operation = _libraryOperationFactory.createUpdate(operationId, _libraryModel);
                }
            } else if (type.equals("PreviewImageTransaction")) {
                if (folio != null) {
                    // Missing keys fall back to optBoolean false and optInt 0, so a bare request
                    // asks for a landscape preview of width 0 by height 0.
                    boolean isPortrait = jsApiAction.data.optBoolean("isPortrait");
                    int width = jsApiAction.data.optInt("width");
                    int height = jsApiAction.data.optInt("height");

                    operation = _libraryOperationFactory.createLoadPreview(operationId, folio,
                            isPortrait ? Orientation.PORTRAIT : Orientation.LANDSCAPE, width, height);
                }
            } else if (type.equals("DownloadTransaction")) {
                if (folio != null) {
                    // The folio decides whether another state-changing operation may start. When
                    // it may not, the request ends in a remove, the same as an unknown folio.
                    if (folio.isNewStateChangingOperationAllowed()) {
                        operation = _libraryOperationFactory.createFolioDownload(operationId, folio);
                    }
                }
            } else if (type.equals("ViewTransaction")) {
                if (folio != null) {
                    operation = _libraryOperationFactory.createViewFolio(operationId, folio);
                }
            } else if (type.equals("UpdateTransaction")) {
                if (folio != null) {
                    if (folio.isNewStateChangingOperationAllowed()) {
                        operation = _libraryOperationFactory.createFolioUpdate(operationId, folio);
                    }
                }
            } else if (type.equals("ArchiveTransaction")) {
                if (folio != null) {
                    if (folio.isNewStateChangingOperationAllowed()) {
                        operation = _libraryOperationFactory.createFolioArchive(operationId, folio);
                    }
                }
            } else if (type.equals("PurchaseTransaction")) {
                if (folio != null) {
                    if (folio.isNewStateChangingOperationAllowed()) {
                        // A purchase needs the current activity to be a LibraryActivity. When the
                        // app is on any other activity, or none, no operation is made and a remove
                        // is sent.
                        Activity activity = MainApplication.getCurrentActivity();
                        operation = activity instanceof LibraryActivity
                                ? _libraryOperationFactory.createFolioPurchase(operationId, folio, (LibraryActivity)activity)
                                : null;
                    }
                }
            } else if (type.equals("UserSigninTransaction")) {
                if (_libraryModel.getCurrentStateChangingOperation() == null) {
                    // Missing credentials become empty strings; all three are passed through, and
                    // the factory chooses which to use.
                    String username = jsApiAction.data.optString("username");
                    String password = jsApiAction.data.optString("password");
                    String token = jsApiAction.data.optString("token");
                    operation = _libraryOperationFactory.createSignIn(operationId, username, password, token);
                }
            } else if (type.equals("UserSignoutTransaction")) {
                if (_libraryModel.getCurrentStateChangingOperation() == null) {
                    operation = _libraryOperationFactory.createSignOut(operationId);
                }
            } else if (type.equals("FolioInfoTransaction")) {
                if (_libraryModel.getCurrentStateChangingOperation() == null) {
                    String productId = jsApiAction.data.optString("productId");
                    operation = _libraryOperationFactory.createGetFolioInfo(operationId, productId, _libraryModel);
                }
            } else {
                // An unrecognized type still reaches the remove branch below, so JavaScript drops
                // the pending transaction.
                DpsLog.w(DpsLogCategory.JS_BRIDGE,
                        "Warning: transaction type received from javascript is not recognized");
            }

            if (operation != null) {
                // Registration comes first so the add broadcast precedes the property update that
                // addresses _allTransactions['id'], and so handlers are attached before any state
                // change can fire.
                registerOperation(operationId, operation, requestResult);
                sendOperationProperties(operation);
            } else {
                // Every refused or unsupported request answers with a remove for the same id, so a
                // transaction JavaScript added never lingers.
                sendRemoveSignal(operationId);
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on add action");
        }
    }

    @Override
    protected void call(JsApiAction jsApiAction) {
        try {
            // The path is expected as transactionManager._allTransactions['<id>']. Only the
            // lengths of the prefix (37) and suffix (2) are used, not their text. For example,
            // transactionManager._allTransactions['op7'] has length 42, so substring(37, 40) gives
            // "op7".
            final String TRANSACTION_PATH_PREFIX = "transactionManager._allTransactions['";
            final int TRANSACTION_PATH_PREFIX_LEN = TRANSACTION_PATH_PREFIX.length();
            final String TRANSACTION_PATH_SUFFIX = "']";
            final int TRANSACTION_PATH_SUFFIX_LEN = TRANSACTION_PATH_SUFFIX.length();

            String operationStringId = jsApiAction.path.substring(TRANSACTION_PATH_PREFIX_LEN, jsApiAction.path.length() - TRANSACTION_PATH_SUFFIX_LEN);
            Operation<?> operation = _allOperations.get(operationStringId);
            String method = jsApiAction.data.getString("method");

            // An id missing from _allOperations (never registered, or already completed) only logs
            // a warning. A method name not handled below is ignored without a log.
            if (operation != null && method != null) {
                if (method.equals("start")) {
                    try {
                        // The operation runs on the injected background executor; a second start
                        // is reported as DoubleStartException and only logged.
                        operation.start(_executor);
                    } catch (Operation.DoubleStartException e) {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Unexpected double start");
                    }
                } else if (method.equals("pause")) {
                    // pause, resume, cancel and suspend return false when the operation refuses.
                    // That outcome is only logged, and JavaScript learns the real state from the
                    // next state-change signal.
                    if (!operation.pause()) {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, "pause failed, operation id =%s", operationStringId);
                    }
                } else if (method.equals("resume")) {
                    if (!operation.resume()) {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, "resume failed, operation id =%s", operationStringId);
                    }
                } else if (method.equals("cancel")) {
                    if (!operation.cancel()) {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, "cancel failed, operation id =%s", operationStringId);
                    }
                } else if (method.equals("suspend")) {
                    if (!operation.suspend()) {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, "suspend failed, operation id =%s", operationStringId);
                    }
                }
            } else {
                DpsLog.w(DpsLogCategory.JS_BRIDGE,
                        "Warning: the opertion id or method received from javascript is not recognized by native viewer");
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    /**
     * Records the operation under opId and attaches the handler set that matches its kind; only
     * downloads get the progress handler. opId becomes the key call() looks up, and
     * operationComplete later removes by operation.getId().
     */
    protected void registerSignalHandler(String opId,Operation<?> operation) {
        _allOperations.put(opId, operation);

        if (operation instanceof BaseFolioDownload) {
            BaseFolioDownload downloadOperation = (BaseFolioDownload)operation;
            downloadOperation.getRemovedSignal().add(_downloadCompleteHandler);
            downloadOperation.getStateChangeSignal().add(_downloadStateChangeHandler);
            downloadOperation.getProgressSignal().add(_downloadProgressHandler);
        } else {
            // The raw casts are needed because these handlers are typed for Operation<Void> while
            // the operation here is Operation<?>.
            operation.getRemovedSignal().add((Signal.Handler) _operationRemovedHandler);
            operation.getStateChangeSignal().add((Signal.Handler) _operationStateChangeHandler);
        }
    }

    protected void registerOperation(String opId, Operation<?> operation,JSONObject object) throws JSONException {
        registerSignalHandler(opId, operation);
        // With a null object only the handlers are attached and nothing is broadcast as added.
        if (object != null) {
            sendTransactionAdd(object);
        }
    }

    private void sendOperationProperties(Operation<?> operation) {
        try {
            sendTransactionUpdate(getOperationPropsJSON(operation), operation);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    /**
     * Always returns an object. For a null operation it is empty, and after a JSON error it holds
     * whatever keys were written before the failure.
     */
    private JSONObject getOperationPropsJSON(Operation<?> operation) {
        JSONObject json = new JSONObject();
        if (operation != null) {
            try {

                json.put("isCancelable", operation.isCancelable());
                json.put("isPausable", operation.isPausable());
                json.put("isDeterminate", operation.isDeterminate());
                json.put("state", getOperationState(operation));

                if (operation instanceof BaseFolioDownload) {
                    BaseFolioDownload download = (BaseFolioDownload) operation;

                    json.put("step", getDownloadStep(download));
                    // The progress here is a percentage from normalizeProgress, the same scale the
                    // progress handler sends.
                    json.put("progress", normalizeProgress((FolioDownloadProgress) download.getProgress()));
                }
            } catch (JSONException e) {
                DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            }
        }

        return json;
    }

    private void operationComplete(Operation<?> operation) {

        // Removing the id first means a call() arriving after completion finds nothing and only
        // logs.
        _allOperations.remove(operation.getId());

        try {
            // The error update is sent before the remove, so JavaScript can read the error while
            // the transaction still exists.
            Throwable t = operation.getThrowable();
            if (t != null) {
                JSONObject jerr = new JSONObject();
                if (t instanceof ViewerException) {
                    jerr.put("code", getErrorCode((ViewerException) t));
                } else {
                    // Throwables that are not ViewerException map to -100 for UnknownHostException
                    // and to -900 otherwise.
                    jerr.put("code", getGenericErrorCode(t));
                }

                JSONObject event = new JSONObject();
                event.put("error", jerr);
                sendTransactionUpdate(event, operation);
            }

            sendRemoveSignal(operation.getId());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    private void sendRemoveSignal(String opId) {
        try {
            JSONObject remove = new JSONObject();
            // The message {"remove": id} goes to the _allTransactions collection rather than to
            // the transaction's own path.
            remove.put("remove", opId);
            sendUpdate(remove, "_allTransactions");

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    /**
     * Every state change sends the state code, plus one extra by kind: the preview image path, the
     * download step, or, for a completed GetFolioInfo with a folio, a one-element array of its id.
     */
    private void onOperationStateChange(Operation<?> operation) {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "operationStateChange, %s", operation.getState());
        try {
            JSONObject event = new JSONObject();
            event.put("state", getOperationState(operation));

            if (operation instanceof LoadPreview) {
                event.put("previewImageURL", ((LoadPreview) operation).getPreviewImagePath());
            } else if (operation instanceof BaseFolioDownload) {
                event.put("step", getDownloadStep((BaseFolioDownload) operation));
            } else if (operation instanceof GetFolioInfo
                    && operation.getState().equals(OperationState.COMPLETED)) {
                Folio folio = ((GetFolioInfo) operation).getFolio();

                if (folio != null) {
                    JSONArray jarr = new JSONArray();
                    jarr.put(folio.getId());
                    event.put("folios", jarr);
                }
            }

            sendTransactionUpdate(event, operation);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    /**
     * Handlers are detached unless the operation failed with a non-terminal failure.
     * operationComplete runs in every case, so such an operation still leaves _allOperations, and
     * JavaScript still gets its error and remove, while its handlers stay attached.
     */
    private void onOperationRemove(Operation<?> operation) {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "operation[%s] removed", operation.getId());

        if (operation instanceof BaseFolioDownload) {
            // A non-terminal failure keeps its handlers so the operation can be restarted.
            if((operation.getState() != OperationState.FAILED) || operation.isFailureTerminal()) {
                operation.getRemovedSignal().remove((Signal.Handler) _downloadCompleteHandler);
                operation.getProgressSignal().remove((Signal.Handler) _downloadProgressHandler);
                operation.getStateChangeSignal().remove((Signal.Handler) _downloadStateChangeHandler);
            }
        } else {
            // A non-terminal failure keeps its handlers so the operation can be restarted.
            if((operation.getState() != OperationState.FAILED) || operation.isFailureTerminal()) {
                operation.getRemovedSignal().remove((Signal.Handler) _operationRemovedHandler);
                operation.getStateChangeSignal().remove((Signal.Handler) _operationStateChangeHandler);
            }
        }

        operationComplete(operation);
    }

    private void sendTransactionUpdate(JSONObject json, Operation<?> operation) throws JSONException {
        JSONObject message = new JSONObject();
        // Wraps the fields as {"update": json} and targets the transaction's own path, for example
        // _allTransactions['op7'].
        message.put("update", json);
        sendUpdate(message, "_allTransactions['"+ operation.getId() + "']");
    }

    /**
     * Broadcasts an add only while the service is active; otherwise the add is dropped while the
     * operation stays registered. The text before the first '-' of the transaction id names the
     * sending mediator, which is skipped. For example, "m3-17" gives "m3", so mediator m3 is not
     * echoed and the others are. An id starting with "Native-" leaves idpart null, so every
     * mediator receives it. An id with no '-' uses the whole id as idpart.
     */
    private void sendTransactionAdd(JSONObject json) throws JSONException {
        if (_active) {
            JSONArray added = new JSONArray();
            added.put(json);
            JSONObject message = new JSONObject();
            message.put("add", added);

            String[] idParts;
            String idpart = null;
            String transactionId = json.getString("id");

            // native viewer generated message id always starts with "Native-"
            if (!transactionId.startsWith("Native-") && (idParts = transactionId.split("-")) != null && idParts.length > 0) {
                idpart = idParts[0];
            }

            // broad cast to all mediators, but don't send back to the original sender
            for (JsApiMediator mediator : _mediators) {
                DpsLog.d(DpsLogCategory.JS_BRIDGE,
                        "TransactionManager.sendTransactionAdd, message.id=%s, mediatorId=%s",
                        (idpart != null)? idpart : "null", mediator.getId());

                if (!(idpart != null && idpart.equals(mediator.getId()))) {
                    // The path is built from getName() here, unlike sendUpdate calls that pass
                    // only the part after the service name.
                    mediator.sendJsonUpdate(message, getName() + "._allTransactions");
                }
            }
        }
    }


    /**
     * Returns download progress as a percentage. For example, 512 of 2048 bytes gives 25.0.
     * Because total is a double, a total of 0 yields NaN or Infinity rather than an exception, and
     * the float cast keeps that value.
     */
    private float normalizeProgress(FolioDownloadProgress downloadProgress) {
        double total = downloadProgress.getTotalBytes();
        double ratio = downloadProgress.getBytesDownloaded() / total;

        return (float)(ratio * 100.0);
    }

    /**
     * Maps states to the codes JavaScript expects: 0 initialized, 100 paused, 200 active, 400
     * completed, -1 cancelled or suspended. A failed download reports 100 (paused) and any other
     * failure reports -100. A state not listed here reports 0.
     */
    private int getOperationState(Operation<?> operation) {
        int state = 0;
        OperationState opState = operation.getState();
        if(opState == OperationState.INITIALIZED) {
            state = 0;
        } else if(opState == OperationState.PAUSED) {
            state = 100;
        } else if(opState == OperationState.ACTIVE) {
            state = 200;
        } else if(opState == OperationState.COMPLETED) {
            state = 400;
        } else if(opState == OperationState.FAILED) {
            // native download move to paused state on fail
            state = (operation instanceof BaseFolioDownload)? 100 : -100;
        } else if(opState == OperationState.CANCELLED) {
            state = -1;
        } else if(opState == OperationState.SUSPENDED) {
            state = -1;
        }

        return state;
    }

    /**
     * Collapses the download state into three steps by comparing enum ordinals with DOWNLOADING:
     * states declared before it give 0, DOWNLOADING gives 1, states after it give 2. The result
     * depends on the declaration order of FolioDownloadProgress.State.
     */
    private int getDownloadStep(Operation<FolioDownloadProgress> operation) {
        int state = 0;
        FolioDownloadProgress.State step = operation.getProgress().getState();
        if (step.ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal()) {
            state = 0;
        }else if (step.ordinal() > FolioDownloadProgress.State.DOWNLOADING.ordinal()) {
            state = 2;
        } else {
            state = 1;
        }

        return state;
    }

    /**
     * Returns the same type names add accepts. The first matching instanceof wins, and any other
     * operation, including sign-in and sign-out, gets an empty string.
     */
    private String getOperationType(Operation<?> operation) {
        if (operation instanceof FolioDownload) {
            return "DownloadTransaction";
        } else if (operation instanceof FolioUpdate) {
            return "UpdateTransaction";
        } else if (operation instanceof LoadPreview) {
            return "PreviewImageTransaction";
        } else if (operation instanceof LibraryUpdate) {
            return "LibraryUpdateTransaction";
        } else if (operation instanceof ViewFolio) {
            return "ViewTransaction";
        } else if (operation instanceof FolioArchive) {
            return "ArchiveTransaction";
        } else if (operation instanceof FolioPurchase) {
            return "PurchaseTransaction";
        } else if (operation instanceof GetFolioInfo) {
            return "FolioInfoTransaction";
        }
        return "";
    }

    private int getGenericErrorCode(Throwable t) {
        return t instanceof UnknownHostException ? -100 : -900;
    }

    private int getErrorCode(ViewerException exception) {
        // -150 is the fallback kept by the cases that only break: INVALID_TICKET,
        // ENTITLEMENT_VERIFICATION_FAILED for download errors, and INVALID_CREDENTIALS for
        // entitlement errors.
        int code = -150;
        if(exception instanceof DistributionException) {
            if (exception.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
                code = -150;
            } else if (exception.getErrorCode() == ViewerExceptionCode.BAD_RESPONSE
                    || exception.getErrorCode() == ViewerExceptionCode.UNEXPECTED_CONTENT_TYPE) {
                code = -510;
            } else {
                code = -110;
            }
        } else if(exception instanceof FolioDownloadException) {
            ViewerExceptionCode eCode = exception.getErrorCode();
            switch (eCode) {
                case ENTITLEMENT_VERIFICATION_FAILED:
                    break;
                case DOWNLOAD_VERIFICATION_FAILED:
                    code = -300;
                    break;
                case FOLIO_FORMAT_VERSION_NOT_SUPPORTED :
                case APP_VERSION_NOT_SUPPORTED:
                    code = -400;
                    break;
                case SD_FILESYSTEM_ERROR:
                case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
                case EXTERNAL_STORAGE_ERROR:
                    code = -500;
                    break;
                case DOWNLOAD_COMPLETE_NOT_ACCEPTED:
                    code = -100;
                    break;
                default:
                    code = -900;
                    break;
            }
        } else if (exception instanceof EntitlementException) {
            ViewerExceptionCode eCode = exception.getErrorCode();
            switch (eCode) {
                case INVALID_CREDENTIALS:
                    break;
                default:
                    code =-900;
                    break;
            }
        } else if(exception instanceof ManifestRetrievalFailedException) {
            code = -510;
        } else if(exception instanceof MetadataRetrievalFailedException) {
            code = -510;
        } else if(exception instanceof NetworkUnavailableException) {
            code = -100;
        } else if(exception instanceof OperationException) {
            code = -900;
        } else if(exception instanceof PurchasingException) {
            code = -210;
        } else if(exception instanceof SectionDownloadException) {
            code = -510;
        } else if(exception instanceof PartDownloadException) {
            code= -510;
        } else {  // Default
            code = -900;
        }

        return code;
    }
}
