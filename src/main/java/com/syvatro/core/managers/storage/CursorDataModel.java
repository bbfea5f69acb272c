/*
 * Exposes the rows of a database Cursor as a selectable item list, with static items placed at
 * fixed positions among the rows. Construction starts a refresh. The query runs through getCursor
 * on the background handler, and its result is handed to the UI handler, which closes the old
 * cursor, stores the new one and fires a data-changed event. getItemByIndex and getCount fold in
 * only those static items whose position is below the cursor's row count. close sets a flag, so a
 * query result that arrives later is closed instead of stored.
 */
package com.syvatro.core.managers.storage;

import android.database.Cursor;
import android.os.Handler;

import java.util.HashSet;

public abstract class CursorDataModel<ItemType> extends IDataModel<ItemType> {

	@SuppressWarnings("unused")
	private Handler uiHandler;
	@SuppressWarnings("unused")
	private Handler backgroundHandler;
	private final QueryBuilder queryBuilder;
	@SuppressWarnings("unused")
	private Cursor cursor;
	@SuppressWarnings("unused")
	private boolean closed;

	protected CursorDataModel(Class<ItemType> itemsType,
			Handler uiHandler, Handler backgroundHandler,
			QueryBuilder queryBuilder) {
		super(itemsType);
		this.queryBuilder = queryBuilder;
		this.uiHandler = uiHandler;
		this.backgroundHandler = backgroundHandler;
		staticItems = new HashSet<StaticItem<ItemType>>();
		// The query is only posted here; until its result arrives, cursor is null and getCount
		// returns 0.
		init();
	}

	private void init() {
		refresh();
	}

	public final void refresh() {
		backgroundHandler.post(getCursorAction);
	}

	private Runnable getCursorAction = new Runnable() {
		@Override
		public void run() {
			final Cursor _cursor = getCursor(queryBuilder);
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
					// After close(), the new cursor is closed without being stored and no change
					// event is sent.
					if (closed) {
						if (_cursor != null) {
							_cursor.close();
						}
						return;
					}
					cursor = _cursor;
					dispatchDataChangedEvent();
				}
			});
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	public final ItemType getItemByIndex(int position) {
		// Static items count only if their position is below the row count. For example, with 5
		// rows and static items at 0 and 3, position 3 returns the static item. Position 4 passes
		// both (4 > 0, 4 > 3), so the offset is 2 and row 2 is read.
		int staticItems = this.staticItems.size();
		if (staticItems > 0) {
			int staticOffset = 0;
			boolean off;
			int bottom = cursor.getCount();
			for (StaticItem item : this.staticItems) {
				off = item.position >= bottom;
				if (off) {
					continue;
				}
				if (item.position == position) {
					return (ItemType)item.item;
				}
				if (position > item.position) {
					staticOffset++;
				}
			}
			position -= staticOffset;
		}
		cursor.moveToPosition(position);
		return convert(cursor);
	}

	protected abstract ItemType convert(Cursor cursor);

	protected abstract Cursor getCursor(QueryBuilder queryBuilder);

	@Override
	public int getCount() {
		if (cursor == null) {
			return 0;
		}
		// For example, 5 rows plus static items at 2 and 7 gives 6, because position 7 is past the
		// last row.
		int count = cursor.getCount();
		for (StaticItem item : staticItems) {
			if (item.position < cursor.getCount()) {
				count++;
			}
		}
		return count;
	}

	@Override
	public void close() {
		// The flag is set first, so a query still in flight closes its own cursor instead of
		// storing it.
		closed = true;
		if (cursor != null) {
			cursor.close();
		}
	}

}
