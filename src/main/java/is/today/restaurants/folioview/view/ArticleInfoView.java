/*
 * Shows an article's kicker, title, author and description, plus its download status as a text
 * line or a progress bar. setArticle fills the text views and, if the article already has a
 * PartDownload, attaches the three download handlers and replays the current state and progress.
 * setDistanceFromFocusArticle(0) schedules the dwelling runnable 300 ms later on the injected
 * executor. That runnable either attaches to a running PartDownload or waits for one through
 * _articleChangeHandler, then prioritizes the article in the folio download and may resume that
 * download. Any other distance calls removeContent, which cancels the pending dwell and detaches
 * every handler. setArticle must be called before the other public methods, since they all
 * dereference _article.
 */
package is.today.restaurants.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.widget.ProgressBar;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.ViewerException;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.library.operation.BaseFolioDownload;
import is.today.restaurants.library.operation.FolioDownload;
import is.today.restaurants.library.operation.FolioDownloadProgress;
import is.today.restaurants.library.operation.Operation;
import is.today.restaurants.library.operation.OperationState;
import is.today.restaurants.library.operation.PartDownload;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.PropertyChange;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.utils.AlertUtils;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/*
 * ArticleInfoView - Displays the article kicker, title, author, description and download
 *                   status.
 *                   The Folio and Article are connected as a chain of signals. The dwelling
 *                   operation acts as a start of the signal chain. There are 2 different signal
 *                   chains connected based on if an article is being downloaded or not when the
 *                   dwelling operation runs.
 *
 *                   The signal chain is started when the dwelling operation is complete and the
 *                   signal chain is removed in removeContent().
 *
 *                   1) The article is being downloaded
 *
 *                      Dwelling Operation -> Article.getCurrentStateChangingOperation is a
 *                      PartDownload -> Set the _articleDownloadStateChangeHandler, and
 *                      _articleDownloadProgressHandler signal handlers to the PartDownload
 *
 *
 *                   2) The article is not being downloaded yet.
 *
 *                      Dwelling Operation -> Article.getCurrentStateChangingOperation is
 *                      not a PartDownload -> Add a _articleChangeHandler signal handler
 *                      to the Article -> Article.getCurrentStateChangingOperation is now a
 *                      PartDownload -> Set the _articleDownloadStateChangeHandler, and
 *                      _articleDownloadProgressHandler signal handlers to the PartDownload
 */
public class ArticleInfoView extends LinearLayout
{
    /**
     * These are field initializers, so they run after the LinearLayout constructor and
     * getResources() is already usable. The strings are resolved once for each view instance.
     */
    final String WAITING_TO_DOWNLOAD = getResources().getString(R.string.article_waiting_to_download);
    final String INITIALIZE_DOWNLOAD = getResources().getString(R.string.article_initialize_download);

    private final DpsLogCategory LOG_CAT = DpsLogCategory.FOLIO_VIEW;

    private Article _article;

    /**
     * This field and _progressBar are looked up in initContentView, so they stay null until
     * setArticle has run.
     */
    private TextView _downloadState;

    private ProgressBar _progressBar;

    /**
     * The last percentage shown; 0 means no progress has been displayed yet, which the progress
     * handler uses to decide whether to swap the status text for the bar.
     */
    private int _downloadPercent = 0;

    /**
     * Filled during construction by bootstrapInjection through the generated member injector.
     */
    @Inject ScheduledExecutorService _executor;
    @Inject AlertUtils _alertUtils;

    /// user dwelling operation
    ScheduledFuture<?> _future;

    /**
     * Both constructors inject before any other method can run, so _executor and _alertUtils are
     * set by the time setDistanceFromFocusArticle schedules work.
     */
    public ArticleInfoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        bootstrapInjection(context);
    }

    public ArticleInfoView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        bootstrapInjection(context);
    }

    /**
     * Assumes the application context is a MainApplication; otherwise the cast throws
     * ClassCastException during construction.
     */
    private void bootstrapInjection(Context context)
    {
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
    }

    public void setArticle(Article article)
    {
        _article = article;

        initContentView();
    }

    private void initContentView()
    {
        // These ids must exist among the inflated children; findViewById returns null if they are
        // missing.
        _downloadState = (TextView) findViewById(R.id.download_state);
        _progressBar = (ProgressBar) findViewById(R.id.download_progress_bar);

        ((TextView) findViewById(R.id.kicker)).setText(_article.getKicker());
        ((TextView) findViewById(R.id.title)).setText(_article.getTitle());
        ((TextView) findViewById(R.id.author)).setText(_article.getAuthor());
        ((TextView) findViewById(R.id.description)).setText(_article.getDescription());

        Operation stateChangeOp = _article.getCurrentStateChangingOperation();
        // If a download is already under way, the handlers are attached and then called once
        // directly, so the view shows the current state and percentage without waiting for the
        // next signal.
        if (stateChangeOp instanceof PartDownload)
        {
            addSignalHandlers((PartDownload) stateChangeOp);
            _articleDownloadStateChangeHandler.onDispatch((PartDownload) stateChangeOp);
            _articleDownloadProgressHandler.onDispatch((PartDownload) stateChangeOp);
        }

        DpsLog.d(LOG_CAT, "==============================================");
        DpsLog.d(LOG_CAT, "| article: %s", _article);
        DpsLog.d(LOG_CAT, "| kicker: %s", _article.getKicker());
        DpsLog.d(LOG_CAT, "| title: %s", _article.getTitle());
        DpsLog.d(LOG_CAT, "| author: %s", _article.getAuthor());
        DpsLog.d(LOG_CAT, "| desc: %s", _article.getDescription());
        DpsLog.d(LOG_CAT, "==============================================");
    }

    public void removeContent()
    {
        // cancel(false) stops a dwell that has not started yet, but lets an already running dwell
        // finish.
        if (_future != null)
        {
            _future.cancel(false);
        }

        // Download handlers are removed only from the article's current PartDownload.
        Operation stateChangeOp = _article.getCurrentStateChangingOperation();
        // Only the article's current operation is checked; handlers are detached from it only if
        // it is a PartDownload.
        if (stateChangeOp instanceof PartDownload)
        {
            removeSignalHandlers((PartDownload) stateChangeOp);
        }

        _article.getChangedSignal().remove(_articleChangeHandler);

        // Mirrors the work-done registration made by the dwelling runnable on the folio's
        // download.
        Folio folio = _article.getFolio();
        if (folio != null)
        {
            Operation folioOp = folio.getCurrentStateChangingOperation();
            if (folioOp instanceof BaseFolioDownload)
                ((BaseFolioDownload)folioOp).getWorkDoneSignal().remove(_folioDownloadDoneHandler);
        }
    }

    public void setDistanceFromFocusArticle(int distance)
    {
        // Distance 0 is the focused article. The dwell only takes effect if the article stays
        // focused for 300 ms, because moving away calls removeContent, which cancels _future.
        if (distance == 0)
        {
            // dwelling operation
            _future = _executor.schedule(_dwellingRunnable, 300, TimeUnit.MILLISECONDS);

            Operation stateChangeOp = _article.getCurrentStateChangingOperation();
            // Attaches the handlers immediately so progress is tracked before the dwell fires as
            // well.
            if (stateChangeOp instanceof PartDownload)
            {
                addSignalHandlers((PartDownload) stateChangeOp);
            }
        }
        else
        {
            removeContent();
        }
    }

    /**
     * Runs on an executor thread, so every change to a child view inside it is posted to the view.
     */
    Runnable _dwellingRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The change handler is registered before the operation is read, so an operation
            // change that happens between the two steps still reaches _articleChangeHandler.
            _article.getChangedSignal().add(_articleChangeHandler);

            Operation stateChangeOp = _article.getCurrentStateChangingOperation();

            // A suspended or cancelled PartDownload counts as no active download, and the view
            // shows the waiting text instead.
            if (stateChangeOp instanceof PartDownload &&
                    stateChangeOp.isSuspended() == false &&
                    stateChangeOp.isCancelled() == false)
            {
                // The article already has a live download, so the wait for one is dropped and the
                // download's handlers take over.
                _article.getChangedSignal().remove(_articleChangeHandler);

                PartDownload stateChangeRef = (PartDownload)(stateChangeOp);
                addSignalHandlers(stateChangeRef);
                // Replays the current state once so that an already failed download shows its
                // message right away.
                _articleDownloadStateChangeHandler.onDispatch(stateChangeRef);
            }
            else
            {
                // no active download for this article yet.
                ArticleInfoView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        _downloadState.setText(WAITING_TO_DOWNLOAD);
                        _downloadState.setVisibility(View.VISIBLE);
                    }
                });
            }

            Operation folioOp = _article.getFolio().getCurrentStateChangingOperation();
            // Only a FolioDownload is prioritized and watched for completion here; other
            // operations only log an error.
            if(folioOp instanceof FolioDownload)
            {
                ((FolioDownload)folioOp).getWorkDoneSignal().add(_folioDownloadDoneHandler);

                // Mark this article to be downloaded before the other articles.
                ((FolioDownload)folioOp).prioritizeArticle(_article);

                // we resume the download only when the folio download is paused or failed.
                if (folioOp.getState() == OperationState.PAUSED ||
                        folioOp.getState() == OperationState.FAILED)
                {
                    // The folio download resumes only if the user accepts the metered-connection
                    // warning. If the user declines, the second runnable hides the status text
                    // instead.
                    _alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                folioOp.resume();
                            }
                        },
                        // If the user declines the download on a metered connection,
                        // hide the download state.
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ArticleInfoView.this._downloadState.setVisibility(View.INVISIBLE);
                            }
                        });
                }
            }
            else
            {
                DpsLog.e(LOG_CAT, "folio download cannot be null unless ArticleInfoView is alive.");
            }
        }
    };

    /**
     * Acts only when the folio download ends FAILED with a ViewerException that carries a non-null
     * user-facing message; every other outcome leaves the view unchanged.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> data)
        {
            // If the folio download failed, show the user-facing error message.
            if(data.getState() == OperationState.FAILED)
            {
                final Throwable throwable = data.getThrowable();

                if(throwable instanceof ViewerException)
                {
                    final String msg = ((ViewerException)throwable).getUserFacingErrorMessage();
                    if(msg != null)
                    {
                        // post queues the update on the view's UI thread, because the signal may
                        // be dispatched from another thread.
                        post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                _downloadState.setText(msg);
                                _downloadState.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        }
    };

    //
    // State change signal handlers
    //

    private void addSignalHandlers(PartDownload partDownloadOperation)
    {
        // These three registrations are paired one for one with the removals in
        // removeSignalHandlers, so both methods must be changed together.
        partDownloadOperation.getStateChangeSignal().add(_articleDownloadStateChangeHandler);
        partDownloadOperation.getProgressSignal().add(_articleDownloadProgressHandler);
        partDownloadOperation.getRemovedSignal().add(_articleDownloadDoneHandler);
    }

    private void removeSignalHandlers(PartDownload partDownloadOperation)
    {
        partDownloadOperation.getStateChangeSignal().remove(_articleDownloadStateChangeHandler);
        partDownloadOperation.getProgressSignal().remove(_articleDownloadProgressHandler);
        partDownloadOperation.getRemovedSignal().remove(_articleDownloadDoneHandler);
    }

    /**
     * This signal handler is tracking the progress of the article download.
     */
    private Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadProgressHandler =
            new Signal.Handler<Operation<PartDownload.Progress>>()
            {
                @Override
                public void onDispatch(Operation<PartDownload.Progress> progressOperation)
                {
                    PartDownload.Progress progress = progressOperation.getProgress();
                    // Multiplying by 100L keeps the arithmetic in long, and integer division
                    // truncates: 512 of 2048 bytes gives 25, and 2047 of 2048 gives 99.
                    int downloadPercent = (int) ((progress.getBytesDownloaded() * 100L) / progress.getTotalBytes());

                    // Only a change in the whole percentage updates the views, so byte-level
                    // progress does not redraw the bar each time.
                    if (downloadPercent != _downloadPercent)
                    {
                        // The first progress update, or one that arrives while a status message is
                        // visible, replaces the text with the progress bar.
                        if (_downloadPercent == 0 || _downloadState.getVisibility() == View.VISIBLE)
                        {
                            // reset download state if article download is started
                            ArticleInfoView.this.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    _downloadState.setVisibility(View.INVISIBLE);
                                    _progressBar.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        _downloadPercent = downloadPercent;

                        // The bar stays determinate below 100; at 100 it switches to indeterminate
                        // while the content is persisted.
                        if (_downloadPercent < 100)
                        {
                            _progressBar.setIndeterminate(false);
                            _progressBar.setProgress(_downloadPercent);
                        }
                        else
                        {
                            // download hits 100%, content supposes done, but while it persists, set the progress bar to indeterminate
                            _progressBar.setIndeterminate(true);
                        }
                    }
                }
            };

    /**
     * This signal handler is tracking state changes of the article download.
     */
    private final Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadStateChangeHandler =
            new Signal.Handler<Operation<PartDownload.Progress>>()
            {
                @Override
                public void onDispatch(Operation<PartDownload.Progress> data)
                {
                    DpsLog.d(LOG_CAT, "article (%s) download state is %s", _article, data.getState().toString());
                    // Only the FAILED state changes the view; other states are only logged.
                    if(data.getState() == OperationState.FAILED)
                    {
                        final Throwable throwable = data.getThrowable();

                        if(throwable instanceof ViewerException)
                        {
                            // The user-facing message from a ViewerException is shown in the
                            // status text.
                            final String errorMsg = ((ViewerException)throwable).getUserFacingErrorMessage();
                            post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    _downloadState.setText(errorMsg);
                                    _downloadState.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                }
            };

    private Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadDoneHandler =
            new Signal.Handler<Operation<PartDownload.Progress>>()
            {
                @Override
                public void onDispatch(Operation<PartDownload.Progress> data)
                {
                    // Fired from the download's removed signal. It assumes the dispatched
                    // operation is the PartDownload itself, so it can detach the handlers that
                    // addSignalHandlers put on it.
                    removeSignalHandlers((PartDownload) data);

                    DpsLog.d(LOG_CAT, "article (%s) download is done", _article);

                    // After the article finishes, the view stops listening for folio completion,
                    // so a later folio failure no longer replaces this view's text.
                    Folio folio = _article.getFolio();
                    if(folio != null)
                    {
                        Operation folioOp = folio.getCurrentStateChangingOperation();
                        if(folioOp instanceof BaseFolioDownload)
                            ((BaseFolioDownload)folioOp).getWorkDoneSignal().remove(_folioDownloadDoneHandler);
                    }
                }
            };

    /**
     * Waits for the article's current state changing operation to become a PartDownload after the
     * dwelling operation has run.
     *
     * _dwellingRunnable -> _articleChangeHandler
     *                   -> _articleDownloadStateChangeHandler
     *                   -> _articleDownloadProgressHandler
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Article>> changes)
        {
            // A dispatch may carry several property changes; only "currentStateChangingOperation"
            // is handled, and every other property is ignored.
            for (PropertyChange<Article> change : changes)
            {
                String propName = change.getPropertyName();
                if (propName.equals("currentStateChangingOperation"))
                {
                    Operation<?> stateChangeOp = (Operation<?>)change.getNewValue();
                    // A new value that is not a PartDownload, null included, leaves the handler
                    // registered so that it keeps waiting.
                    if (stateChangeOp instanceof PartDownload)
                    {
                        // The handler attaches to the new download, shows the initializing text
                        // until progress arrives, and then unregisters itself, so it acts at most
                        // once for each dwell.
                        addSignalHandlers((PartDownload) stateChangeOp);

                        ArticleInfoView.this.post(new Runnable()
                        {
                            @Override
                            public void run() {
                                _downloadState.setText(INITIALIZE_DOWNLOAD);
                                _downloadState.setVisibility(View.VISIBLE);
                            }
                        });

                        _article.getChangedSignal().remove(_articleChangeHandler);

                        DpsLog.d(LOG_CAT, "article (%s) download operation is initiated.", _article);
                    }
                }
            }
        }
    };
}
