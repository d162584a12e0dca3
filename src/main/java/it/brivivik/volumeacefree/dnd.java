/*
 * ListView that lets a row be dragged by touching near its left edge. A bitmap of the row floats
 * in its own window, follows the finger vertically, and the rows resize to open a gap at the
 * target. onInterceptTouchEvent starts a drag on ACTION_DOWN. onTouchEvent then moves it, reports
 * each change of target to the DragListener, and on release reports the start and final positions
 * to the DropListener and restores the row heights. These steps share startPosition,
 * currentPosition, the touch offsets and the floating view. Drag handling runs only while a drag
 * or drop listener is set.
 */
package it.brivivik.volumeacefree;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * @class dnd
 * List supporting drop and drag operations.
 */
public class dnd extends ListView {
	private final int touchSlop;
	/**
	 * Row heights from resources: normal height for idle rows and expanded height for the row that
	 * shows the drop gap. Half the normal height shifts the point used for target detection.
	 */
	private int normalHeight;
	private int halfNormalHeight;
	private int expandedHeight;

	private Drawable trashcan;
	/**
	 * -1 by default. In mode 1 the floating row fades as it moves right, and setTrashcan sets the
	 * mode to 2.
	 */
	private int mode = -1;
	private ImageView dragView;
	private WindowManager windowManager;
	private WindowManager.LayoutParams dragParams;
	/**
	 * Offset between screen and view coordinates at touch down, added to place the floating window
	 * in screen space.
	 */
	private int rawOffsetX;
	private int rawOffsetY;
	/**
	 * Touch point relative to the touched row's top-left corner, so the floating row keeps the
	 * same grip.
	 */
	private int offsetX;
	private int offsetY;
	private int listHeight;
	/**
	 * Adapter positions of where the drag began and of the current target.
	 */
	private int startPosition;
	private int currentPosition;
	/**
	 * Belongs to the current drag and is recycled in stopDrag.
	 */
	private Bitmap dragBitmap;
	private Rect tempRect = new Rect();
	private DragListener dragListener;
	private DropListener dropListener;

	/**
	 * View for managing list items.
	 * @param context Context.
	 * @param attrs View attributes.
	 */
	public dnd(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		Resources res = getResources();
		normalHeight = res.getDimensionPixelSize(R.dimen.normal_height);
		halfNormalHeight = normalHeight / 2;
		expandedHeight = res.getDimensionPixelSize(R.dimen.expanded_height);
	}

	/**
	 * Computes the scroll bounds for the given Y position; the bounds are not used.
	 */
	private void autoScroll(int yPos) {
		int upperBound;
		int lowerBound;
		if (yPos >= listHeight / 3) {
			upperBound = listHeight / 3;
		}
		if (yPos <= listHeight * 2 / 3) {
			lowerBound = listHeight * 2 / 3;
		}
	}

	/**
	 * Update children height.
	 */
	private void updateChildHeights() {
		// Converts the target to a child index and sizes each visible row: the dragged row's
		// original slot shrinks to 1 px once the target moves away, and the row at the target
		// expands. Dragging below the start adds one because the shrunken original still sits
		// above. For example, first visible 0, start 2 and target 5 expand child 6.
		int dragPos = currentPosition - getFirstVisiblePosition();

		// Adjust the position the dragged item is dragging over.
		if (currentPosition > startPosition)
			dragPos += 1;

		int firstPos = getHeaderViewsCount();
		
		// Get the child that represents the location being dragged.
		View startPositionChild = getChildAt(startPosition - getFirstVisiblePosition());
		int childCount = 0;

		while (true) {
			View child = getChildAt(childCount);
			if (child == null)
				return;

			int expectedHeight = normalHeight;
			int expectedVisibility = View.VISIBLE;

			// When the target is among the header rows, the first non-header child expands
			// instead, or is hidden if it is the dragged row.
			if (currentPosition < firstPos && childCount == firstPos) {
				if (!child.equals(startPositionChild)) {
					expectedHeight = expandedHeight;
				} else {
					expectedVisibility = View.INVISIBLE;
				}
			} else if (child.equals(startPositionChild)) {
				// The original row shrinks to one pixel once the drag moved away,
				// otherwise it stays invisible.
				if (currentPosition != startPosition && getPositionForView(child) != getCount() - 1)
					expectedHeight = 1;
				else
					expectedVisibility = View.INVISIBLE;
			} else if (childCount == dragPos && currentPosition >= firstPos && currentPosition < getCount() - 1) {
                // When hovering over a row it should expand to reveal the
                // drop target.
				expectedHeight = expandedHeight;
			}

			// Heights are written back through the layout params, so the next layout pass applies
			// them.
			ViewGroup.LayoutParams params = child.getLayoutParams();
			params.height = expectedHeight;
			child.setLayoutParams(params);
			child.setVisibility(expectedVisibility);
			++childCount;
		}
	}

	/**
	 * Updates the drag view position.
	 * @param x X-Position.
	 * @param y Y-Position.
	 */
	private void updateDragPosition(int x, int y) {
		// In mode 1 the floating row fades once x passes half its width. For example, width 400
		// and x 300 give alpha (400-300)/200 = 0.5.
		if (mode == 1) {
			int width = dragView.getWidth();
			float alpha = 1.0F;
			int threshold = width / 2;
			
			if (x > threshold) {
				alpha = (float) (width - x) / threshold;
			}

			dragParams.alpha = alpha;
		}

		// x is pinned to 0 so the row moves only vertically, and y converts the touch to the
		// screen position of the row's top.
		dragParams.x = 0;
		dragParams.y = y - offsetY + rawOffsetY;
		windowManager.updateViewLayout(dragView, dragParams);

		// Trashcan level: 2 in the bottom quarter of the list (height 800 and y > 600), 1 when x
		// passes a quarter of the row width, otherwise 0.
		if (trashcan != null) {
			int width = dragView.getWidth();
			if (y > getHeight() * 3 / 4) {
				trashcan.setLevel(2);
			} else if (width > 0 && x > width / 4) {
				trashcan.setLevel(1);
			} else {
				trashcan.setLevel(0);
			}
		}
	}

	/**
	 * Return the expected position.
	 * @param y Y-Position.
	 * @return The expected position.
	 */
	private int positionForY(int y) {
		// Probes half a row above the floating row's top. With normalHeight 100, offsetY 30 and y
		// 280, adjustedY is 200. If that hits position 2 and the drag started at 3, the result is
		// 3, because hits at or above the start shift down one. A miss above the list gives 0; any
		// other miss gives -1, which onTouchEvent ignores.
		int adjustedY = y - offsetY - halfNormalHeight;
        int pos = findPosition(0, adjustedY);
		
		if (pos >= 0) {
			if (pos <= startPosition)
				return pos + 1;
		} else if (adjustedY < 0) {
			return 0;
		}
		
		return pos;
	}

	/**
	 * Find the row pos that covers x, y.
	 * @param x X-Position.
	 * @param y Y-Position.
	 * @return The expected position.
	 */
	private int findPosition(int x, int y) {
        // A point above the children is resolved by probing one row lower and stepping back. For
        // example, y -30 with normalHeight 100 probes 70, and a hit at position 5 returns 4. A hit
        // at 0 or a miss falls through to the normal hit scan.
        if (y < 0) {
            int pos = findPosition(x, y + normalHeight);
            if (pos > 0)
                return pos - 1;
        }

        Rect frame = tempRect;
		final int count = getChildCount();
		// Scans the children from last to first and turns the child index into an adapter
		// position.
		for (int i = count -1; i >= 0; --i) {
			final View child = getChildAt(i);
			child.getHitRect(frame);
			if (frame.contains(x, y)) {
				return getFirstVisiblePosition() + i;
			}
		}
		return -1;
	}

	/**
	 * Creates and starts drag.
	 * @param bitmap Bitmap to drag.
	 * @param x X-Position.
	 * @param y Y-Position.
	 */
    @SuppressWarnings("deprecation")
	private void startDrag(Bitmap bitmap, int x, int y) {
		// Removes any previous floating row first. The bitmap then goes into a separate window
		// that neither takes focus nor receives touches, so events keep reaching the list.
		stopDrag();

		dragParams = new WindowManager.LayoutParams();
		dragParams.gravity = Gravity.TOP | Gravity.LEFT;
		// Places the floating row over the original row in screen coordinates.
		dragParams.x = x - offsetX + rawOffsetX;
		dragParams.y = y - offsetY + rawOffsetY;
		dragParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dragParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
						   WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
						   WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
						   WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
						   WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		dragParams.format = PixelFormat.TRANSLUCENT;
		dragParams.windowAnimations = 0;

		Context context = getContext();
        ImageView view = new ImageView(context);
        view.setPadding(0, 0, 0, 0);
        view.setImageBitmap(bitmap);
        // dragBitmap keeps the bitmap so that stopDrag can recycle it.
        dragBitmap = bitmap;

        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(view, dragParams);
        dragView = view;
	}
	
	/**
	 * Ends current drag.
	 */
	private void stopDrag() {
		// Removes the floating window, recycles its bitmap and resets the trashcan; any part that
		// is absent is skipped.
		if (dragView != null) {
			dragView.setVisibility(GONE);
			WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(dragView);
			dragView.setImageDrawable(null);
			dragView = null;
		}

		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
		
		if (trashcan != null) {
			trashcan.setLevel(0);
		}
	}

	/**
	 * Refreshes all list items.
	 * @param scroll If list scroll should changed.
	 */
	private void refreshChildren(boolean scroll) {
		// Restores every child to normal height and makes it visible. When it runs out of
		// children, it forces a layout pass, ignoring IllegalStateException, and continues with
		// any child that pass created. It stops when no child appears.
		int childCount = 0;

		while (true) {
			View child = getChildAt(childCount);
			if (child == null) {
                // With scroll set, the adapter is reattached and the first visible position and
                // its top offset are restored, so the list stays in place.
                if (scroll) {
                    int firstVisiblePosition = getFirstVisiblePosition();
                    int top = getChildAt(0).getTop();
                    setAdapter(getAdapter());
                    setSelectionFromTop(firstVisiblePosition, top);
                }

				try {
                    layoutChildren();
					child = getChildAt(childCount);
				} catch (IllegalStateException e) {
					// Do nothing
				}
				
				if (child == null)
					return;
			}

			ViewGroup.LayoutParams params = child.getLayoutParams();
			params.height = normalHeight;
			child.setLayoutParams(params);
			child.setVisibility(VISIBLE);

			++childCount;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Drag setup runs only on ACTION_DOWN and only while a listener is set.
		if ((dragListener != null || dropListener != null)
				&& event.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int)event.getX();
			int y = (int)event.getY();
			int itemPosition = pointToPosition(x, y);
			
			if (itemPosition != AdapterView.INVALID_POSITION) {
                ViewGroup item = (ViewGroup) getChildAt(itemPosition - getFirstVisiblePosition());
				offsetX = x - item.getLeft();
				offsetY = y - item.getTop();
				rawOffsetX = (int)event.getRawX() - x;
				rawOffsetY = (int)event.getRawY() - y;

				// start dragging when the touch is near the left edge
				if (x < 64) {
					// A snapshot of the row's drawing cache becomes the floating image.
					item.setDrawingCacheEnabled(true);
					Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
					startDrag(bitmap, x, y);
					currentPosition = itemPosition;
					startPosition = currentPosition;
					listHeight = getHeight();

					int slop = touchSlop;
					Math.min(y - slop, listHeight / 3);
					Math.max(y + slop, listHeight * 2 / 3);

					// Returning false leaves this event to normal dispatch. While dragView exists,
					// onTouchEvent handles the later events.
					return false;
				}

				// A touch away from the left edge clears any leftover drag.
				stopDrag();
			}
		}
		
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only events during an active drag are consumed here; all others go to the normal list
		// handling.
		if ((dragListener != null || dropListener != null) && dragView != null) {
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				Rect r = tempRect;
				dragView.getDrawingRect(r);
				stopDrag();

				// The drop is reported only for a target inside 0..getCount()-1.
				if (dropListener != null && currentPosition >= 0 && currentPosition < getCount()) {
					dropListener.onDrop(startPosition, currentPosition);
				}

				refreshChildren(false);
				break;
			
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
                updateDragPosition((int) event.getX(), (int) event.getY());
                int dy = (int) event.getY();
				// Target computed from the floating row's position; -1 leaves the current target
				// unchanged.
				int position = positionForY(dy);
				if (position >= 0) {
					// The drag listener is told the old and the new target, but only on a change
					// or on ACTION_DOWN.
					if (action == MotionEvent.ACTION_DOWN || position != currentPosition) {
						if (dragListener != null) {
							dragListener.onDrag(currentPosition, position);
						}
						
						currentPosition = position;
						updateChildHeights();
					}
					autoScroll(dy);
				}
				break;
			}
			return true;
		}

		return super.onTouchEvent(event);
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	public void setDragListener(DragListener dragListener) {
		this.dragListener = dragListener;
	}

	public void setRemoveListener(RemoveListener removeListener) {
	}
	
	public interface DropListener {
		void onDrop(int from, int to);
	}

	public interface DragListener {
		void onDrag(int from, int to);
	}
	
	public interface RemoveListener {
	}

	public void setTrashcan(Drawable trash) {
		// Besides storing the drawable, this sets mode 2; updateDragPosition then drives the
		// drawable's level.
		mode = 2;
		trashcan = trash;
	}
}
