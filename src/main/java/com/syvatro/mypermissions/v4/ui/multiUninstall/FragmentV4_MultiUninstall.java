/*
 * Shows the apps picked for revoking in a grid, starts the revoke through ScriptManager, and
 * redraws itself as the MultiUninstallDataModel taken from V4_RuntimeManager reports progress.
 * Model events arrive through revokeListener. They are passed on to other listeners with
 * dispatchEvent, and each one ends in renderState. On the UI thread, renderState picks one of four
 * renderings from the model's ended, cancelled and running flags. The model must exist before the
 * views are set up and is attached again in every onResume, while renderEnabled lets drawing
 * happen only between onResume and onPause. A nested grid layout manager sizes the list to its
 * rows, and a self-reposting counter shows the time left.
 */
package com.syvatro.mypermissions.v4.ui.multiUninstall;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.managers.FeedbackManager;
import com.syvatro.core.recycler.ArrayDataModel;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.core.recycler.SpacesItemDecoration;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.revokeTextManager.RevokeTextManagerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.multiUninstall.MultiRevokeListener;
import com.syvatro.mypermissions.v4.managers.multiUninstall.MultiUninstallDataModel;
import com.syvatro.mypermissions.v4.ui.servicePicker.AccountLoginExpiredListener;

/**
 * The state field is written only by the render methods, and onBackPressed, closeUninstallDialog
 * and the action button all read it to decide what a tap or back press does.
 */
public class FragmentV4_MultiUninstall extends BaseFragment
{
	/**
	 * Column count handed to MyGridLayoutManager, so every row holds up to five app nodes.
	 */
	public static final int AppsPerRow = 5;

	/**
	 * Started by the running rendering and stopped by the other renderings and by onPause.
	 */
	private TimeLeftCounter timeCounter = new TimeLeftCounter();

	/**
	 * Null until initializeMultiUninstallModel finds one, then kept, so later calls do not fetch
	 * it again.
	 */
	private MultiUninstallDataModel multiUninstallDataModel;
	private RecyclerView recycler;
	private GenericRecylerAdapter<DB_App> adapter;
	private ArrayDataModel<DB_App> appsModel;

	private TextView title;
	private TextView subtitle;

	private TextView okButton;
	private TextView cancelButton;
	private TextView actionButton;

	private View progressWrapper;
	private TextView progressText;
	private ProgressBar progressBar;
	private TextView timeLeft;
	/**
	 * True only between onResume and onPause; render runnables that run while paused return
	 * without touching any view.
	 */
	private boolean renderEnabled;
	/**
	 * Null until the first rendering. The cancelled rendering does not change it, so a run being
	 * cancelled still counts as Running for back presses.
	 */
	MultiUninstallState state;

	/**
	 * One instance serves the cancel, action and OK buttons and tells them apart by view id.
	 */
	ActionsClickListener actionClickListener = new ActionsClickListener();
	DebugRevokeHandler debugRevokeHandler = new DebugRevokeHandler();

	public FragmentV4_MultiUninstall()
	{
		super(R.layout.v4_dialog__multi_uninstall, "/v4/PM/MultiUninstallDialog");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	protected void onViewCreated(View root)
	{
		// With no model the activity's back press closes the dialog, and no view is looked up, so
		// the view fields stay null.
		if (!initializeMultiUninstallModel())
		{
			getActivity().onBackPressed(); // If no model was provided - prevent the dialog from opening ..
			return;
		}

		// Consuming every touch on the root keeps taps from reaching whatever lies beneath the
		// dialog.
		root.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// We don't want touch events to leak ..
				return true;
			}
		});

		this.title = (TextView)root.findViewById(R.id.Title);
		this.subtitle = (TextView)root.findViewById(R.id.SubTitle);

		this.recycler = (RecyclerView)root.findViewById(R.id.RevokingAppsRecycler);
		this.timeLeft = (TextView)root.findViewById(R.id.TimeLeft);

		this.progressText = (TextView)root.findViewById(R.id.Progress);
		this.progressBar = (ProgressBar)root.findViewById(R.id.ProgressBar);
		this.progressWrapper = root.findViewById(R.id.ProgressWrapper);

		this.okButton = (TextView)root.findViewById(R.id.Button_Ok);
		this.cancelButton = (TextView)root.findViewById(R.id.ButtonDialog_Cancel);
		this.actionButton = (TextView)root.findViewById(R.id.Button_Action);

		// nodeSize caps each column's width, and the 5 dp gap is counted once per column and once
		// per row by MyGridLayoutManager.
		final int nodeSize = this.getResources().getDimensionPixelSize(R.dimen.V4_UninstallDialog_AppNodeSize);
		final int space = Tools.dpToPx(getResources(), 5);
		final int itemsCount = multiUninstallDataModel.getAppsCountToUninstall();
		final int actualRowsCount = Math.min(AppsPerRow, itemsCount);
		this.recycler.setLayoutManager(new MyGridLayoutManager(this.recycler, AppsPerRow, itemsCount, space, nodeSize));

		SpacesItemDecoration decoration = new SpacesItemDecoration();
		// The decoration gets half of the gap, while the layout manager reserves the whole gap per
		// column and per row.
		final int spaceHalf = space / 2;
		decoration.set(spaceHalf, spaceHalf);

		this.recycler.addItemDecoration(decoration);

		// The same array backs the adapter's model and the debug handler, so appsModel.indexOf
		// finds the apps the listener reports, and the debug index walks them in grid order.
		DB_App[] apps = multiUninstallDataModel.getAppsToUninstall();
		this.appsModel = new ArrayDataModel<>(DB_App.class, apps);
		this.debugRevokeHandler.apps = apps;

		// Each renderer the adapter creates is handed the model through getRevokeObserver, so that
		// items can follow the per-app revoke state.
		adapter = new GenericRecylerAdapter<DB_App>(this,
			RendererV4_MultiUninstallApp.class)
		{
			@Override
			protected void setupRenderer(ItemRenderer<? extends DB_App> itemRenderer)
			{
				RendererV4_MultiUninstallApp multiUninstallRenderer = (RendererV4_MultiUninstallApp)itemRenderer;
				multiUninstallRenderer.getRevokeObserver(multiUninstallDataModel);
			}
		};
		this.adapter.setDataModel(appsModel);

		this.cancelButton.setOnClickListener(actionClickListener);
		this.actionButton.setOnClickListener(actionClickListener);
		this.okButton.setOnClickListener(actionClickListener);

		// DEBUG ONLY
		root.findViewById(R.id.DebugRevokedButton).setOnClickListener(debugRevokeHandler);
		root.findViewById(R.id.DebugFailedButton).setOnClickListener(debugRevokeHandler);
		root.findViewById(R.id.DebugCancelButton).setOnClickListener(debugRevokeHandler);
		root.findViewById(R.id.DebugStartStateButton).setOnClickListener(debugRevokeHandler);
		root.findViewById(R.id.DebugRunningStateButton).setOnClickListener(debugRevokeHandler);

		// The debug buttons are always wired, and outside debug builds only their layers are
		// hidden.
		if (!this.isDebug())
		{
			root.findViewById(R.id.DebugLayer1).setVisibility(View.GONE);
			root.findViewById(R.id.DebugLayer2).setVisibility(View.GONE);
		}
		// END -- DEBUG ONLY

		this.renderState();
	}

	/**
	 * Fetches the model from V4_RuntimeManager only when none is cached, and returns false when
	 * the manager has none either.
	 */
	private boolean initializeMultiUninstallModel()
	{
		if (multiUninstallDataModel == null)
		{
			multiUninstallDataModel = getManager(V4_RuntimeManager.class).getMultiUninstallModel();
		}

		return multiUninstallDataModel != null;
	}

	private void renderState()
	{
		// Posting lets listener callbacks from any thread call this. renderEnabled is checked when
		// the runnable runs, not when it is posted.
		postOnUI(new Runnable()
		{
			@Override
			public void run()
			{
				if (!renderEnabled)
				{
					return;
				}

				// Every render refreshes all grid items before the header and buttons are updated.
				adapter.notifyDataSetChanged();

				// Order matters: when the model reports several flags, the earlier branch wins. A
				// finished run shows the end state even if it was cancelled, and a cancelled run
				// shows Cancelling even while running is still set.
				if (multiUninstallDataModel.isEnded())
				{
					renderEndState();
				}
				else if (multiUninstallDataModel.isCancelled())
				{
					renderCancelledState();
				}
				else if (multiUninstallDataModel.isRunning())
				{
					renderRunningState();
				}
				else
				{
					renderPreRunningState();
				}
			}
		});
	}

	/**
	 * Only stops the counter and changes the title; buttons, progress and state stay as the last
	 * rendering left them.
	 */
	private void renderCancelledState()
	{
		timeCounter.stop();
		this.title.setText(getString(R.string.V4_Text__Cancelling));
	}

	/**
	 * The start screen shows the subtitle, the red action button and CANCEL, and it hides the
	 * progress area and the time left.
	 */
	private void renderPreRunningState()
	{
		timeCounter.stop();
		this.state = MultiUninstallState.PreRunning;

		this.title.setTextColor(getColor(R.color.V4_Red_light));
		String titleString = getManager(RevokeTextManagerImpl.class).getRevokeDialog_StartState_Title(
			multiUninstallDataModel.getAppsToUninstall());

		String subtitleString = getManager(RevokeTextManagerImpl.class).getRevokeDialog_StartState_Subtitle(
			multiUninstallDataModel.getAppsToUninstall());

		this.title.setText(titleString);
		this.subtitle.setVisibility(View.VISIBLE);
		this.subtitle.setText(subtitleString);
		this.timeLeft.setVisibility(View.INVISIBLE);
		this.okButton.setVisibility(View.GONE);

		this.cancelButton.setVisibility(View.VISIBLE);
		this.cancelButton.setText(R.string.V4_Text__CANCEL);

		this.actionButton.setTextColor(getColor(R.color.V4_Red_light));
		this.actionButton.setVisibility(View.VISIBLE);
		this.actionButton.setText(
			getManager(RevokeTextManagerImpl.class).getRevokeDialog_StartState_ActionButton(multiUninstallDataModel.getAppsToUninstall())
		);

		this.progressWrapper.setVisibility(View.GONE);
	}

	/**
	 * A single app gets no cancel button while running. Progress example: 10 apps with 3
	 * succeeded, 1 failed and 1 cancelled gives 5 finished, so 50% text and secondary progress,
	 * and 1 failed gives 10% primary progress. Integer truncation makes 1 of 3 show 33.
	 */
	private void renderRunningState()
	{
		timeCounter.start();

		this.state = MultiUninstallState.Running;

		timeCounter.start();
		this.title.setTextColor(getColor(R.color.V4_Red_light));

		final int count = multiUninstallDataModel.getAppsCountToUninstall();
		String titleString = getManager(RevokeTextManagerImpl.class).getRevokeDialog_RunningState_Title(
			multiUninstallDataModel.getAppsToUninstall());

		if (count == 1)
		{
			this.cancelButton.setVisibility(View.GONE);
		}
		else
		{
			this.cancelButton.setVisibility(View.VISIBLE);
			this.cancelButton.setText(R.string.V4_Text__CANCEL);
			this.cancelButton.setTextColor(getColor(R.color.V4_GrayLight));
		}
		this.title.setText(titleString);
		this.subtitle.setVisibility(View.INVISIBLE);

		// Outside debug the time-left label keeps the visibility an earlier rendering gave it.
		if (isDebug())
		{
			this.timeLeft.setVisibility(View.VISIBLE);
		}
		this.okButton.setVisibility(View.GONE);
		this.actionButton.setVisibility(View.GONE);
		this.progressWrapper.setVisibility(View.VISIBLE);

		int finishedAppsCount = multiUninstallDataModel.getFailedAppsCount() +
			multiUninstallDataModel.getSuccessfulAppsCount() + multiUninstallDataModel.getCancelledAppsCount();

		int successProgress = (int)(((float)finishedAppsCount / multiUninstallDataModel.getAppsCountToUninstall()) * 100f);
		int errorProgress = (int)(((float)multiUninstallDataModel.getFailedAppsCount() / multiUninstallDataModel.getAppsCountToUninstall()) * 100f);

		this.progressText.setText(successProgress + "%");

		this.progressBar.setProgress(errorProgress);
		this.progressBar.setSecondaryProgress(successProgress);
		this.progressBar.setMax(100);
	}

	/**
	 * The title is red when no app succeeded and green otherwise. Share replaces CLOSE only when
	 * completedCanShare is true.
	 */
	private void renderEndState()
	{
		this.timeCounter.stop();
		this.state = MultiUninstallState.Ended;

		if (multiUninstallDataModel.getSuccessfulAppsCount() == 0)
		{
			this.title.setTextColor(getColor(R.color.V4_Red_Basic));
		}
		else
		{
			this.title.setTextColor(getColor(R.color.V4_Green));
		}

		String titleString = getManager(RevokeTextManagerImpl.class).getRevokeDialog_EndedState_Title(
			multiUninstallDataModel.getAppsToUninstall(),
			multiUninstallDataModel.getSuccessfulApps());

		this.title.setText(titleString);

		this.progressWrapper.setVisibility(View.GONE);
		this.timeLeft.setVisibility(View.INVISIBLE);
		this.subtitle.setVisibility(View.VISIBLE);
		this.okButton.setVisibility(View.GONE);

		if (multiUninstallDataModel.completedCanShare())
		{
			this.actionButton.setVisibility(View.VISIBLE);
			this.actionButton.setTextColor(getColor(R.color.V4_Green));
			this.actionButton.setText(R.string.V4_Text__Share);
			this.cancelButton.setVisibility(View.GONE);
		}
		else
		{
			this.actionButton.setVisibility(View.GONE);
			this.cancelButton.setVisibility(View.VISIBLE);
			this.cancelButton.setText(R.string.V4_Text__CLOSE);
			this.cancelButton.setTextColor(getColor(R.color.V4_GrayLight));
		}

		Spanned sub = getManager(RevokeTextManagerImpl.class).getRevokeDialog_EndedState_Subtitle(
			multiUninstallDataModel.getAppsToUninstall(),
			multiUninstallDataModel.getSuccessfulAppsCount(),
			multiUninstallDataModel.getFailedAppsCount(),
			multiUninstallDataModel.getCancelledAppsCount()
		);

		this.subtitle.setText(sub);
	}

	/**
	 * Returning true consumes the back press. Ended notifies the runtime manager and lets back
	 * proceed, and Running blocks it. PreRunning or a null state lets back proceed without
	 * notifying the manager here.
	 */
	@Override
	public boolean onBackPressed()
	{
		if (state == MultiUninstallState.Ended)
		{
			getManager(V4_RuntimeManager.class).multiRevokeCompleted();
			return false;
		}
		else if (state == MultiUninstallState.Running)
		{
			// Back is consumed while revoking is in progress
			return true;
		}

		return false;
	}

	/**
	 * renderEnabled is set before the model check. The listener and adapter are attached on every
	 * resume, and super.onResume runs on both paths.
	 */
	@Override
	public void onResume()
	{
		renderEnabled = true;

		if (!initializeMultiUninstallModel())
		{
			super.onResume();
			getActivity().onBackPressed(); // If no model was provided - prevent the dialog from opening ..
			return;
		}

		this.multiUninstallDataModel.setListener(revokeListener);
		this.recycler.setAdapter(this.adapter);
		renderState();
		super.onResume();
	}

	/**
	 * Events that arrive while paused still post renders, but those return early until the next
	 * resume.
	 */
	@Override
	public void onPause()
	{
		timeCounter.stop();
		renderEnabled = false;
		super.onPause();
	}

	/**
	 * Bridges the model's callbacks. Per-app results go to other components through dispatchEvent,
	 * and on the UI thread the affected grid item and the header are redrawn.
	 */
	private MultiRevokeListener revokeListener = new MultiRevokeListener()
	{
		@Override
		public void onAccountLoginExpired(final DB_Account account)
		{
			dispatchEvent(AccountLoginExpiredListener.class, new Processor<AccountLoginExpiredListener>()
			{
				@Override public void process(AccountLoginExpiredListener dispatcher)
				{
					dispatcher.onAccountLoginExpired(account);
				}
			});
		}

		@Override
		public void onUpdateRemainingTime(final int milliseconds)
		{
			postOnUI(new Runnable()
			{
				@Override
				public void run()
				{
					timeCounter.setTimeLeft(milliseconds);
				}
			});
		}

		@Override
		public void onAppRevokeCompleted(final DB_App app)
		{
			// Other listeners are told before the UI update is posted; the item is then found by
			// its position in appsModel.
			dispatchEvent(ScriptManager.AppsRevokeListener.class, new Processor<ScriptManager.AppsRevokeListener>()
			{
				@Override public void process(ScriptManager.AppsRevokeListener dispatcher)
				{
					dispatcher.onAppRevokeCompleted(app);
				}
			});

			postOnUI(new Runnable()
			{
				@Override
				public void run()
				{
					sendView("/v4/PM/Revoke/Success/%s", app.getRiskLevel().name());
					adapter.onItemStateChanged(appsModel.indexOf(app));
					FragmentV4_MultiUninstall.this.renderState();
				}
			});
		}

		@Override
		public void onAppRevokeFailed(final DB_App app, final String cancelReason)
		{
			dispatchEvent(ScriptManager.AppsRevokeListener.class, new Processor<ScriptManager.AppsRevokeListener>()
			{
				@Override public void process(ScriptManager.AppsRevokeListener dispatcher)
				{
					dispatcher.onAppRevokeFailed(app, cancelReason);
				}
			});

			postOnUI(new Runnable()
			{
				@Override
				public void run()
				{
					// The error view path carries the app's service key, its app id and the reason
					// given.
					sendView("/v4/PM/Revoke/Error/%s/%s/%s", app.getService().getKey(), app.getAppId(), cancelReason);
					adapter.onItemStateChanged(appsModel.indexOf(app));
					FragmentV4_MultiUninstall.this.renderState();
				}
			});
		}

		@Override
		public void onRevokingApp(final DB_App app)
		{
			postOnUI(new Runnable()
			{
				@Override
				public void run()
				{
					adapter.onItemStateChanged(appsModel.indexOf(app));
					FragmentV4_MultiUninstall.this.renderState();
				}
			});
		}

		@Override
		public void renderState()
		{
			postOnUI(new Runnable()
			{
				@Override
				public void run()
				{
					FragmentV4_MultiUninstall.this.renderState();
				}
			});
		}

		// this.renderState is the listener's own method, which posts the fragment's render. With a
		// single app the runtime manager is told here; with more it is told through the back
		// press, cancel or OK paths.
		@Override
		public void onRevokeCompleted()
		{
			sendView("/v4/PM/Revoke/Completed/%s", appsModel.getCount() + "");
			this.renderState();

			// If user picked only ONE app and he is the last item in the queue
			// we need to make sure we notify V4Runtime manager
			if (multiUninstallDataModel.getAppsCountToUninstall() == 1)
			{
				getManager(V4_RuntimeManager.class).multiRevokeCompleted();
			}

			dispatchEvent(ScriptManager.AppsRevokeListener.class, new Processor<ScriptManager.AppsRevokeListener>()
			{
				@Override public void process(ScriptManager.AppsRevokeListener dispatcher)
				{
					dispatcher.onRevokeCompleted();
				}
			});
		}

		@Override
		public void onRevokeCancelled()
		{
			sendView("/v4/PM/Revoke/Cancelled/InProgress/%s", appsModel.getCount() + "");
			this.renderState();
		}

		// Any error is answered by cancelling the model's whole run.
		@Override
		public void onError()
		{
			multiUninstallDataModel.cancel();
		}
	};

	/**
	 * The runtime manager is told first in every state. PreRunning and Ended close the dialog,
	 * while Running or a null state only cancels the model and redraws, so the dialog stays open.
	 */
	private void closeUninstallDialog()
	{
		getManager(V4_RuntimeManager.class).multiRevokeCompleted();

		if (state == MultiUninstallState.PreRunning)
		{
			sendView(String.format("/v4/PM/Revoke/Cancelled/BeforeProgress/%s", appsModel.getCount() + ""));
			toastDebug("closeUninstallDialog.... PreRunning");
			dismissUninstallDialog();
		}
		else if (state == MultiUninstallState.Ended)
		{
			toastDebug("closeUninstallDialog.... Ended");
			dismissUninstallDialog();
		}
		else
		{
			multiUninstallDataModel.cancel();
			renderState();
		}
	}

	private void dismissUninstallDialog()
	{
		toastDebug("backPressing.... cancelled dialog manually");
		// Pops fragments up to this fragment's own tag.
		getActivityFragmentController().dismissUpToFragmentByTag(this.getTag());
	}

	/**
	 * Sizes the RecyclerView to exactly the rows its items need, with square cells that can be
	 * capped at a fixed node size.
	 */
	public static class MyGridLayoutManager extends GridLayoutManager
	{
		/**
		 * -1 means the row count is worked out from itemsCount.
		 */
		private int showRowCount = -1;

		private RecyclerView recycler;

		private final int nodeSize;
		private final int columnsCount;
		private int itemsCount;
		private final int space;

		public MyGridLayoutManager(RecyclerView recycler, int columns, int items, int space, int nodeSize)
		{
			super(recycler.getContext(), columns);

			this.recycler = recycler;
			this.columnsCount = columns;
			this.itemsCount = items;
			this.space = space;
			this.nodeSize = nodeSize;
		}

		public MyGridLayoutManager(RecyclerView recycler, int columns, int items, int space)
		{
			this(recycler, columns, items, space, -1);
		}

		public final void setShowRowsCount(int count)
		{
			this.showRowCount = count;
		}

		@Override
		public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec)
		{
			super.onMeasure(recycler, state, widthSpec, heightSpec);

			final int maxWidth = this.recycler.getMeasuredWidth();
			final int maxHeight = this.recycler.getMeasuredHeight();

			// Skips the sizing until the RecyclerView has a non-zero measured size.
			if (maxWidth == 0 || maxHeight == 0)
				return;

			// Ceiling division: 7 items in 5 columns gives 6/5+1 = 2 rows, and 0 items gives
			// -1/5+1 = 1 row. A row count set through setShowRowsCount replaces this.
			int rowsCount = ((itemsCount - 1) / columnsCount) + 1;
			rowsCount = (this.showRowCount != -1) ? this.showRowCount : rowsCount;

			final int horizontalSpacing = (columnsCount * space);
			final int verticalSpacing = (rowsCount * space);

			// Example: width 600 and space 10 give (600-50)/5 = 110 per column. A node size of 96
			// caps this to 96, so the height is 96*2+20 = 212, capped at maxHeight, and the width
			// is 5*96+50 = 530.
			int columnWidth = (maxWidth - horizontalSpacing) / columnsCount;
			// A nodeSize of -1, as the four-argument constructor passes, means no cap.
			if (columnWidth > nodeSize && nodeSize != -1)
			{
				columnWidth = nodeSize;
			}
			int desiredHeight = (columnWidth * rowsCount) + verticalSpacing;

			final int viewWidth = (columnsCount * columnWidth) + horizontalSpacing;
			final int viewHeight = (desiredHeight <= maxHeight) ? desiredHeight : maxHeight;

			setMeasuredDimension(viewWidth, viewHeight);
		}

		public void setItemsCount(int count)
		{
			// Only stored here; the rows change at the next measure pass.
			this.itemsCount = count;
		}
	}

	/**
	 * There is no cancelled value, because the cancelled rendering leaves the state as it was.
	 */
	public enum MultiUninstallState
	{
		PreRunning, Running, Ended
	}

	/**
	 * Cancel goes through closeUninstallDialog and OK through finishMultiRevoke. The action button
	 * shares in the Ended state and starts the revoke in any other state.
	 */
	class ActionsClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.ButtonDialog_Cancel)
			{
				closeUninstallDialog();
			}
			else if (v.getId() == R.id.Button_Action)
			{
				if (state == MultiUninstallState.Ended)
				{
					// The share text embeds the successful count and the share URL, and the same
					// text serves as both the Twitter and the regular message.
					int successfulAppsCount = multiUninstallDataModel.getSuccessfulAppsCount();
					sendView("/v4/PM/Share/Revoke/%s", successfulAppsCount + "");

					String url = getString(R.string.V4_Share_URL);
					String dialogTitle = getString(R.string.V4_ShareDialog_Title);
					String twitterShareMessage = getString(R.string.V4_ShareBody_Revoke_Twitter, successfulAppsCount, url);
					String subjectLine = getString(R.string.V4_Share_Subject);

					FeedbackManager.ShareBuilder share = new FeedbackManager.ShareBuilder();
					share.setChooserTitle(dialogTitle);
					share.setEmailSubject(subjectLine);
					share.setTwitterShareMessage(twitterShareMessage);
					share.setRegularShareMessage(twitterShareMessage);
					share.setMimeType("text/plain");

					getManager(FeedbackManager.class).openShareMenu(share);
					// This back press hits the Ended branch of onBackPressed, which tells the
					// runtime manager the run is over.
					baseActivity.onBackPressed();
				}
				else
				{
					// The model is switched to its revoke run before ScriptManager starts, and the
					// model's bridge listener gets the per-app callbacks.
					multiUninstallDataModel.revoke();
					getManager(ScriptManager.class).revokeApp(multiUninstallDataModel.getRevokeBridgeListener(),
						multiUninstallDataModel.getAppsToUninstall());
					renderState();
				}
			}
			else if (v.getId() == R.id.Button_Ok)
			{
				finishMultiRevoke();
			}
		}
	}

	/**
	 * Redraws and then tells the runtime manager the multi-revoke is over.
	 */
	private void finishMultiRevoke()
	{
		this.renderState();
		getManager(V4_RuntimeManager.class).multiRevokeCompleted();
	}

	/**
	 * Reposts itself every 333 ms while running and writes the time left as mm:ss. stop only
	 * clears the flag, so the next posted run returns and the loop ends.
	 */
	private class TimeLeftCounter implements Runnable
	{
		long expectedEndTime;
		public boolean running;

		@Override
		public void run()
		{
			if (!running)
				return;

			long timeLeft = expectedEndTime - System.currentTimeMillis();
			FragmentV4_MultiUninstall.this.timeLeft.setText(Tools.getDurationAsString("mm:ss",
				timeLeft));

			postOnUI(this, 333L);
		}

		/**
		 * Called on the UI thread from onUpdateRemainingTime; each tick measures against this end
		 * time.
		 */
		void setTimeLeft(int milliseconds)
		{
			this.expectedEndTime = System.currentTimeMillis() + milliseconds;
		}

		void start()
		{
			this.running = true;
			FragmentV4_MultiUninstall.this.postOnUI(this);
		}

		void stop()
		{
			this.running = false;
		}
	}

	/**
	 * Feeds fake results into the model's bridge listener, walking the apps in order with index.
	 * Each result reports the current app and marks the next one as revoking, and results stop
	 * once the array is used up.
	 */
	class DebugRevokeHandler implements View.OnClickListener
	{
		public DB_App[] apps;
		int index = 0;

		@Override
		public void onClick(View view)
		{
			if (view.getId() == R.id.DebugRevokedButton)
			{
				if (index >= apps.length) return;

				multiUninstallDataModel.getRevokeBridgeListener().onAppRevokeCompleted(apps[index]);
				index++;
				if (index < apps.length)
				{
					multiUninstallDataModel.getRevokeBridgeListener().onRevokingApp(apps[index]);
				}
			}
			else if (view.getId() == R.id.DebugFailedButton)
			{
				if (index >= apps.length) return;

				multiUninstallDataModel.getRevokeBridgeListener().onAppRevokeFailed(apps[index], "MUHHAHAHAHAHAHHHHH");
				index++;
				if (index < apps.length)
				{
					multiUninstallDataModel.getRevokeBridgeListener().onRevokingApp(apps[index]);
				}
			}
			else if (view.getId() == R.id.DebugCancelButton)
			{
				// The cancel button takes the same failure path as the failed button.
				if (index >= apps.length) return;

				multiUninstallDataModel.getRevokeBridgeListener().onAppRevokeFailed(apps[index], "MUHHAHAHAHAHAHHHHH");
				index++;
				if (index < apps.length)
				{
					multiUninstallDataModel.getRevokeBridgeListener().onRevokingApp(apps[index]);
				}
			}
			else if (view.getId() == R.id.DebugStartStateButton)
			{
				// Resets the model to its start state and rewinds the walk to the first app.
				multiUninstallDataModel.DEBUG_setStartState();
				index = 0;
				renderState();
			}
			else if (view.getId() == R.id.DebugRunningStateButton)
			{
				multiUninstallDataModel.DEBUG_setRunning();
				renderState();
			}
		}
	}
}
