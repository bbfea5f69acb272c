/*
 * Binds an IDataModel to a RecyclerView. For each view type, a renderer class from the constructor
 * array is instantiated, given this adapter as its selection model, inflated and wrapped in a
 * holder. Each bind puts the item at that position into the holder's renderer, records the
 * renderer in an item-keyed map and renders it. The adapter listens to the model, turns its change
 * callbacks into RecyclerView notifications, forwards selection queries to it, and closes it when
 * the owning fragment is destroyed. Click listeners must be set before holders are created,
 * because a holder attaches them only when it is constructed.
 */
package com.syvatro.core.recycler;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.syvatro.core.exceptions.BadImplementationException;
import com.syvatro.core.interfaces.FragmentLifecycleListenerImpl;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.managers.storage.IDataModel;
import com.syvatro.core.managers.storage.IDataModelListener;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.core.ui.MiniCy;
import com.syvatro.core.ui.MiniCyBuilder;
import com.syvatro.core.utils.Log;
import com.syvatro.core.utils.Logger;
import com.syvatro.core.utils.Tools;

import java.util.HashMap;

public class GenericRecylerAdapter<Item> extends RecyclerView.Adapter<GenericRecylerAdapter<Item>.FinalViewHolder> implements IDataModelListener, Logger, SelectionModel {

	/**
	 * Subclasses supply a layout id, find child views in extractViews and draw the current item in
	 * render(item); the adapter sets the item, position and selection model before each render.
	 */
	public abstract static class ItemRenderer<ItemToRender> {

		@SuppressWarnings("unchecked")
		public ItemToRender item;
		View rootView;
		protected SelectionModel selectionModel;
		private String tag = this.getClass().getSimpleName();
		/**
		 * Stays -1 until the first bind; the adapter overwrites it on every bind.
		 */
		protected int myPosition = -1;

		/**
		 * A value of -1 makes createView throw, so every subclass must pass a real layout
		 * resource.
		 */
		final int layoutId;

		protected final MiniCy miniCy;

		protected ItemRenderer(final int layoutId) {
			this.layoutId = layoutId;
			miniCy = MiniCyBuilder.getInstance();
		}

		protected abstract void extractViews(View rootView);

		/**
		 * Needs setSelectionModel to have been called, which onCreateViewHolder does; it acts on
		 * the last bound position.
		 */
		protected final void toggleSelection() {
			if (selectionModel == null) { throw new BadImplementationException("In Order to use the selection feature you need to attach the ItemRenderer to a DataModel"); }
			selectionModel.toggleSelection(myPosition);
		}

		protected final boolean isSelected() {
			if (selectionModel == null) { throw new BadImplementationException("In Order to use the selection feature you need to attach the ItemRenderer to a DataModel"); }
			return selectionModel.isSelected(myPosition);
		}

		public void setSelectionModel(final SelectionModel selectionModel) {
			this.selectionModel = selectionModel;
		}

		protected final Application getApplication() {
			return miniCy.getApplication();
		}

		public final void render() {
			render(item);
		}

		protected abstract void render(ItemToRender item);

		/**
		 * Runs applyAnimation on the root view; the default applyAnimation does nothing, so
		 * animation only happens when a subclass overrides it.
		 */
		final void applyInitialAnimation() {
			applyAnimation(rootView);
		}

		protected void applyAnimation(final View view) {

		}

		public final void _createView(final ViewGroup parent, final LayoutInflater inflater) {
			// Inflation must come first so that rootView exists when extractViews reads child
			// views from it.
			createView(parent, inflater);
			extractViews(rootView);
		}

		public Handler getUI_Handler() {
			return MiniCyBuilder.getInstance().getUI_Handler();
		}

		public ItemToRender getItem() {
			return item;
		}

		public void setItem(final ItemToRender item) {
			this.item = item;
		}

		public void setPosition(final int position) {
			this.myPosition = position;
		}

		public int getPosition() {
			return this.myPosition;
		}

		public final View getRootView() {
			return rootView;
		}

		/**
		 * Valid only after _createView, since rootView is null before inflation.
		 */
		protected final Context getContext() {
			return rootView.getContext();
		}

		private void createView(final ViewGroup parent, final LayoutInflater inflater) {
			if (layoutId == -1) { throw new BadImplementationException("need to specify a layoutId or override this method!!"); }
			// RecyclerView attaches item views itself, so addToParent normally stays false here.
			rootView = inflater.inflate(layoutId, parent, addToParent());
			// Tagging the view with its renderer lets code that holds only the view get back to
			// the renderer.
			rootView.setTag(this);
		}

		/**
		 * override and return true to attach the inflated view to its parent
		 */
		protected boolean addToParent() {
			return false;
		}

		/**
		 * whether the selection model is currently in selection mode
		 */
		protected boolean isSelectionMode() {
			// There is no null check here, so this also depends on setSelectionModel having been
			// called.
			return selectionModel.isSelectionMode();
		}

		protected final <Type extends BaseManager> Type getManager(final Class<Type> manager) {
			return miniCy.getManager(manager);
		}

		protected final String getString(final int stringId, final Object... formatArgs) {
			return miniCy.getString(stringId, formatArgs);
		}

		protected final Spanned getStringAsHtml(final int stringId, final Object... formatArgs) {
			return miniCy.getStringAsHtml(stringId, formatArgs);
		}

		protected final Drawable getDrawable(final int drawableId) {
			return miniCy.getDrawable(drawableId);
		}

		public final int getColor(final int colorId) {
			return getResources().getColor(colorId);
		}

		public final Resources getResources() {
			return getApplication().getResources();
		}

		protected final <T> void dispatchEvent(final Class<T> eventClass, final Processor<T> processor) {
			if (rootView == null) { throw new BadImplementationException("Cannot dispatch event before creating root view!!"); }
			// The cast requires the view to have been inflated with a BaseActivity context; any
			// other context throws ClassCastException.
			final BaseActivity activity = (BaseActivity) rootView.getContext();
			activity.dispatchEvent(eventClass, processor);
		}

		protected final boolean isDebug() {
			return miniCy.isDebug();
		}
		////////////////////////
		// Analytics Methods ////
		////////////////////////

		public final void sendEvent(final String eventCategory, final String eventAction, final String eventLabel, final long eventValue) {
			miniCy.sendEvent(eventCategory, eventAction, eventLabel, eventValue);
		}

		public final void sendException(final String exceptionDescription, final Throwable exception, final boolean fatal) {
			miniCy.sendException(exceptionDescription, exception, fatal);
		}

		public final void sendView(final String screenName) {
			miniCy.sendView(screenName);
		}

		protected final void setAnimationToView(final View view, final int animationId, final int duration, final Animation.AnimationListener listener) {
			final Animation animation = AnimationUtils.loadAnimation(view.getContext(), animationId);
			// The given duration replaces the one defined in the animation resource.
			animation.setDuration(duration);
			animation.setAnimationListener(listener);
			view.startAnimation(animation);
		}

		////////////////////////
		// Logs Methods ////
		////////////////////////

		public final void logVerbose(final String msg) {
			Log.v(tag, msg);
		}

		public final void logDebug(final String msg) {
			Log.d(tag, msg);
		}

		public final void logInfo(final String msg) {
			Log.i(tag, msg);
		}

		public final void logWarning(final String msg) {
			Log.w(tag, msg);
		}

		public final void logError(final String msg) {
			Log.e(tag, msg);
		}

		public final void logError(final String msg, final Throwable t) {
			Log.e(tag, msg, t);
		}

		public final void logWarning(final String msg, final Throwable t) {
			Log.w(tag, msg, t);
		}

		public final void logVerbose(final String msg, final Object... args) {
			// Formats before logging, so a pattern that does not match args throws
			// IllegalFormatException.
			Log.v(tag, String.format(msg, args));
		}

		public final void logDebug(final String msg, final Object... args) {
			Log.d(tag, String.format(msg, args));
		}

		public final void logInfo(final String msg, final Object... args) {
			Log.i(tag, String.format(msg, args));
		}

		public final void logWarning(final String msg, final Object... args) {
			Log.w(tag, String.format(msg, args));
		}

		public final void logError(final String msg, final Object... args) {
			Log.e(tag, String.format(msg, args));
		}

		public final void logError(final Throwable t) {
			Log.e(tag, t);
		}

	}

	/**
	 * Wraps a renderer's root view and turns clicks on it into listener calls at the renderer's
	 * current position.
	 */
	public final class FinalViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

		final ItemRenderer<? extends Item> renderer;

		public FinalViewHolder(final ItemRenderer<? extends Item> renderer) {
			// The renderer must already be inflated, because the holder is built around its
			// rootView.
			super(renderer.rootView);
			this.renderer = renderer;
			setListeners();
		}

		final Item getItem() {
			return renderer.item;
		}

		public final void render() {
			renderer.render();
		}

		@Override
		public void onClick(final View clickedView) {
			// A click less than 100 ms after the last accepted click is dropped; for example, a
			// click at 1000 is accepted, one at 1050 is dropped, and one at 1120 is accepted. Only
			// longClickTimestamp is read and written here.
			if (System.currentTimeMillis() - longClickTimestamp < 100) { return; }
			longClickTimestamp = System.currentTimeMillis();
			// make sure the current view is bound.
			onBindViewHolder(this, renderer.myPosition);
			// The listener was registered only because it was non-null when the holder was built.
			itemClickedListener.onItemClicked(GenericRecylerAdapter.this, clickedView, renderer.myPosition);
		}

		@Override
		public boolean onLongClick(final View v) {
			// Works like the click guard but uses clickTimestamp; returning false leaves the long
			// press unconsumed.
			if (System.currentTimeMillis() - clickTimestamp < 100) { return false; }
			clickTimestamp = System.currentTimeMillis();
			// make sure the current view is bound.
			onBindViewHolder(this, renderer.myPosition);
			return itemLongClickedListener.onItemLongClicked(GenericRecylerAdapter.this, v, renderer.myPosition);
		}

		public void setListeners() {
			// Checked once, in the constructor, so listeners set later do not reach existing
			// holders.
			if (itemClickedListener != null) {
				renderer.rootView.setOnClickListener(this);
			}
			if (itemLongClickedListener != null) {
				renderer.rootView.setOnLongClickListener(this);
			}
		}
	}

	public interface OnRecyclerItemClickListener {
		void onItemClicked(RecyclerView.Adapter<?> adapter, View clickedView, int position);
	}

	public interface OnRecyclerItemLongClickListener {
		boolean onItemLongClicked(RecyclerView.Adapter<?> adapter, View clickedView, int position);

	}

	private OnRecyclerItemClickListener itemClickedListener;
	private OnRecyclerItemLongClickListener itemLongClickedListener;

	private IDataModel<Item> dataModel;
	/**
	 * Indexed by the view type from getItemType; with the default type 0, only the first class is
	 * used.
	 */
	private final Class<? extends ItemRenderer<? extends Item>>[] rendererType;
	/**
	 * Maps each bound item to the renderer showing it. Keys use the item's equals and hashCode, so
	 * equal items share one entry.
	 */
	private HashMap<Item, ItemRenderer<? extends Item>> renderers = new HashMap<>();
	private String tag = getClass().getSimpleName();
	private final BaseFragment fragment;
	/**
	 * These are millisecond times shared by every holder of this adapter, so the debounce applies
	 * across the whole list.
	 */
	long clickTimestamp;
	long longClickTimestamp;

	@SuppressWarnings("unchecked")
	public GenericRecylerAdapter(final BaseFragment fragment, final Class<? extends ItemRenderer<? extends Item>>... rendererType) {
		this.rendererType = rendererType;
		this.fragment = fragment;
		// This listener closes the data model when the fragment is destroyed.
		this.fragment.addListener(new LifecycleListener());
	}

	public void setItemClickedListener(final OnRecyclerItemClickListener listener) {
		this.itemClickedListener = listener;
	}

	public void setItemLongClickedListener(final OnRecyclerItemLongClickListener listener) {
		this.itemLongClickedListener = listener;
	}

	public void setDataModel(final IDataModel<Item> dataModel) {
		if (this.dataModel != null) {
			// Detaching from the old model first stops its changes from still notifying this
			// adapter.
			this.dataModel.removeListener(this);
		}
		this.dataModel = dataModel;
		// The model must not be null, since addListener is called on it directly.
		this.dataModel.addListener(this);
		notifyDataSetChanged();
	}

	public final ItemRenderer<? extends Item> getRenderer(final int position) {
		// Returns null if the item at that position is not currently bound to any renderer.
		return getRenderer(dataModel.getItemByIndex(position));
	}

	public final ItemRenderer<? extends Item> getRenderer(final Item item) {
		return renderers.get(item);
	}

	@Override
	public FinalViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		// A viewType outside the rendererType array throws ArrayIndexOutOfBoundsException.
		final ItemRenderer<? extends Item> renderer = createRendererByType(viewType);
		// The selection model and setupRenderer are applied before inflation, so extractViews can
		// already use them.
		renderer.setSelectionModel(this);
		setupRenderer(renderer);
		renderer._createView(parent, LayoutInflater.from(parent.getContext()));
		return new FinalViewHolder(renderer);
	}

	@Override
	public final int getItemViewType(final int position) {
		final Item item = dataModel.getItemByIndex(position);
		return getItemType(item);
	}

	protected int getItemType(final Item item) {
		return 0;
	}

	/**
	 * Hook for configuring each new renderer before its view is inflated; it does nothing by
	 * default.
	 */
	protected void setupRenderer(final ItemRenderer<? extends Item> renderer) {}

	protected ItemRenderer<? extends Item> createRendererByType(final int viewType) {
		return Tools.createNewInstance(rendererType[viewType]);
	}

	@Override
	public void onBindViewHolder(final FinalViewHolder holder, final int position) {
		// A recycled holder still holds its previous item, so that item's mapping is dropped
		// before the new one is stored.
		renderers.remove(holder.renderer.item);
		((ItemRenderer<Item>) holder.renderer).item = dataModel.getItemByIndex(position);
		renderers.put(holder.renderer.item, holder.renderer);
		// The position is set before render so that isSelected and toggleSelection inside render
		// use this row.
		holder.renderer.myPosition = position;
		// renderer binding take place here
		holder.render();
	}

	@Override
	public int getItemCount() {
		// Reports 0 until a data model has been set.
		return dataModel == null ? 0 : dataModel.getCount();
	}

	@Override
	public void onDataChanged() {
		// Any model change triggers a full refresh, which rebinds all visible holders.
		notifyDataSetChanged();
	}

	@Override
	public void onItemStateChanged(final int pos) {
		// Refreshes only the row at that position, for example after its selection toggles.
		notifyItemChanged(pos);
	}

	/**
	 * Only onDestroy adds behaviour; the other overrides just call the base class.
	 */
	private class LifecycleListener extends FragmentLifecycleListenerImpl {

		@Override
		public void onViewDestroyed() {
			super.onViewDestroyed();
		}

		@Override
		public void onViewCreated() {
			super.onViewCreated();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Unregisters itself and then closes the model, so one fragment destruction closes it
			// once.
			fragment.removeListener(this);
			if (dataModel != null) {
				dataModel.close();
			}
		}
	}

	// //////////////////////
	// / Logging Methods
	// ////

	@Override
	public final void logVerbose(final String msg) {
		Log.v(tag, msg);
	}

	@Override
	public final void logDebug(final String msg) {
		Log.d(tag, msg);
	}

	@Override
	public final void logInfo(final String msg) {
		Log.i(tag, msg);
	}

	@Override
	public final void logWarning(final String msg) {
		Log.w(tag, msg);
	}

	@Override
	public final void logError(final String msg) {
		Log.e(tag, msg);
	}

	@Override
	public final void logError(final String msg, final Throwable t) {
		Log.e(tag, msg, t);
	}

	@Override
	public final void logWarning(final String msg, final Throwable t) {
		Log.w(tag, msg, t);
	}

	@Override
	public final void logVerbose(final String msg, final Object... args) {
		Log.v(tag, String.format(msg, args));
	}

	@Override
	public final void logDebug(final String msg, final Object... args) {
		Log.d(tag, String.format(msg, args));
	}

	@Override
	public final void logInfo(final String msg, final Object... args) {
		Log.i(tag, String.format(msg, args));
	}

	@Override
	public final void logWarning(final String msg, final Object... args) {
		Log.w(tag, String.format(msg, args));
	}

	@Override
	public final void logError(final String msg, final Object... args) {
		Log.e(tag, String.format(msg, args));
	}

	@Override
	public final void logError(final Throwable t) {
		Log.e(tag, t);
	}

	@Override
	public void toggleSelection(final int position) {
		// Selection is kept in the data model by adapter position and needs a model to be set;
		// otherwise this throws NullPointerException.
		dataModel.toggleSelection(position);
	}

	@Override
	public boolean isSelected(final int position) {
		return dataModel.isSelected(position);
	}

	@Override
	public boolean isSelectionMode() {
		return dataModel.isSelectionMode();
	}
}
