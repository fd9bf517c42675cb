package com.zenrivio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SectionIndexer;

import java.util.Date;

/**
 * Vertical strip of index labels beside a ListView. When the labels don't fit, a run of labels on
 * each side of the current one collapses into a single dot. The runs are held in topStart/topEnd
 * and bottomStart/bottomEnd as indexes into sectionLabels.
 */
public class AlphaIndexerScrollBar extends View implements AbsListView.OnScrollListener {

	private ListView listView;

	private SectionIndexer indexer = null;

	private char[] sectionLabels;

	private int itemHeight = 20;

	private int currentSection = 0; // section that user selected,displayed
									// currently

	private int firstVisible = 0;

	/**
	 * A start of -1 means nothing on that side is hidden. A start that is set while its end is -1
	 * means every label on that side is hidden.
	 */
	private int topStart = -1;

	private int topEnd = -1;

	private int bottomStart = -1;

	private int bottomEnd = -1;

	private boolean syncWithScroll = true;

	// Time of the last scroll triggered while dragging over the labels
	private long lastSelectTime = 0;

	public AlphaIndexerScrollBar(Context context, AttributeSet attributeSet,
			int defStyle) {
		super(context, attributeSet, defStyle);
		init();
	}

	public AlphaIndexerScrollBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AlphaIndexerScrollBar(Context context) {
		super(context);
		init();
	}

	private void init() {

		sectionLabels = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ\u2026".toCharArray();

	}

	/**
	 * Bind this view to the given section indexer and follow the scrolling of
	 * the given ListView.
	 */
	public void attach(ListView list, SectionIndexer indexer) {

		this.listView = list;
		this.indexer = indexer;

		// A ListView keeps only one scroll listener, so this replaces any listener set before.
		listView.setOnScrollListener(this);

		firstVisible = listView.getFirstVisiblePosition();
		// The indexer must be non-null here. The ranges stay unset until the view has a height;
		// onLayout recomputes them.
		currentSection = sectionLabels[this.indexer.getSectionForPosition(firstVisible)];
		updateRanges();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// Converts the touched row to a label index. sectionIndexAt returns sectionLabels.length
		// when the row matches no shown label, so the result is clamped into the array.
		int sectionPos = sectionIndexAt((int) event.getY() / itemHeight + 1);

		if (sectionPos >= sectionLabels.length) {
			sectionPos = sectionLabels.length - 1;
		} else if (sectionPos < 0) {
			sectionPos = 0;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_MOVE) {
			if (indexer == null) {
				indexer = (SectionIndexer) listView.getAdapter();
			}

			currentSection = sectionLabels[sectionPos];

			updateRanges();

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Stops onScroll from overwriting the chosen label while setSelection moves the
				// list.
				syncWithScroll = false;
			}

			invalidate();

			// lastSelectTime starts at 0, so the first touch scrolls at once.
			long t = new Date().getTime();
			// Make sure 0.5+ seconds elapsed before going to next character
			if ((t - lastSelectTime) > 500) {
				scrollToSection();
				lastSelectTime = t;
			}
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Releasing always scrolls, so the last label dragged over takes effect even if it was
			// throttled.
			scrollToSection();
			syncWithScroll = true;
			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			syncWithScroll = true;
		}
		// Consuming every event keeps MOVE and UP arriving here.
		return true;

	}

	@Override
	protected void onDraw(Canvas c) {
		Paint p = new Paint();
		p.setTextSize(20);
		p.setTextAlign(Paint.Align.CENTER);
		float widthCenter = getMeasuredWidth() / 2;
		boolean found = false;
		boolean dotEnabled = false;
		int elementCount = 0;
		char c0 = 0;
		String s = "";
		// Each label or dot that is not skipped takes the next row, with baselines at itemHeight,
		// 2 * itemHeight and so on. These skip rules must match sectionIndexAt, or touches land on
		// the wrong label.
		for (int i = 0; i < sectionLabels.length; i++) {
			c0 = sectionLabels[i];

			if (currentSection == sectionLabels[i]) {// if the current section
				// being displayed equals the indexer element, then
				// set the indexer element color to green

				p.setColor(0xFF3AA131);
				found = true;
			} else {
				if (!found) {
					if (topStart != -1) {
						if (topEnd == -1) {
							continue;
						}
						// The first label of a hidden run is drawn as the dot, and the rest of the
						// run up to topEnd is skipped.
						if (i == topStart) {
							dotEnabled = true;
							c0 = (char) 183;
						} else if (dotEnabled) {
							if ((i <= topEnd)) {
								continue;
							}
							dotEnabled = false;
						}
					}
				} else {
					if (bottomStart != -1) {
						if (bottomEnd == -1) {
							continue;
						}
						if (i == bottomStart) {
							dotEnabled = true;
							c0 = (char) 183;
						} else if (dotEnabled) {
							if ((i <= bottomEnd)) {
								continue;
							}
							dotEnabled = false;
						}
					}
				}
				p.setColor(0xFF555555);
				p.setFakeBoldText(false);
			}
			s = String.valueOf(c0);
			float yPos = itemHeight + (elementCount) * itemHeight;
			c.drawText(s, widthCenter, yPos, p);
			elementCount++;
		}
		super.onDraw(c);
	}

	/**
	 * Maps the given displayed row to an index in {@link #sectionLabels},
	 * skipping the labels that are hidden behind dots.
	 */
	int sectionIndexAt(int sect) {
		// Rows count from 1 here. Returns the index of the label on row sect, or
		// sectionLabels.length when no shown label has that row number.
		int section = sect;

		// Number of rows counted so far
		int sectionIndex = 0;
		int i = 0;
		boolean found = false;
		boolean dotsEnabled = false;

		for (; i < sectionLabels.length; i++) {
			if (currentSection == sectionLabels[i]) {
				found = true;
			} else if (!found) {
				if (topStart != -1) {
					if (topEnd == -1) {
						continue;
					}
					if (i == topStart) {
						dotsEnabled = true;
					} else if (dotsEnabled) {
						if ((i <= topEnd)) {
							continue;
						}
						dotsEnabled = false;
					}
				}
			} else {
				if (bottomStart != -1) {
					if (bottomEnd == -1) {
						continue;
					}
					if (i == bottomStart) {
						dotsEnabled = true;
					} else if (dotsEnabled) {
						if ((i <= bottomEnd)) {
							continue;
						}
						dotsEnabled = false;
					}
				}
			}
			if ((++sectionIndex) == section) {
				break;
			}
		}
		return i;
	}

	/**
	 * If necessary, update the values of {@link #topStart}, {@link #topEnd},
	 * {@link #bottomStart} and {@link #bottomEnd}.
	 */
	void updateRanges() {
		int height = getHeight();
		// There is no size before the first layout; onLayout calls this again.
		if (height == 0) {
			return;
		}
		// potentialSections is the maximum number of labels that can fit in
		// the height of this view.
		int potentialSections = height / itemHeight;

		if (potentialSections >= sectionLabels.length) {
			// If all labels fit, display them all and recalculate element
			// height
			itemHeight = height / sectionLabels.length;
			// Invalidate all dot placements
			topStart = -1;
			topEnd = -1;
			bottomStart = -1;
			bottomEnd = -1;
			return;
		}

		int currentIndex = getCurrentSectionIndex();

		if (currentIndex < 0) {
			// A current label that is not in sectionLabels is placed past the end, so every label
			// counts as above it.
			currentIndex = sectionLabels.length;
		}
		if (potentialSections <= 1) {
			// If we have 1 or zero places, only the current section is
			// displayed.
			topStart = 0;
			topEnd = -1;
			bottomStart = 0;
			bottomEnd = -1;
		} else if (potentialSections <= 2) {
			// If we have two places, display the current section and one dot
			// standing for the others: after it when it is the first section,
			// else before it.
			if (currentIndex == 0) {
				topStart = 0;
				topEnd = -1;
				bottomStart = currentIndex + 1;
				bottomEnd = sectionLabels.length;
			} else {
				topStart = 0;
				topEnd = currentIndex;
				bottomStart = currentIndex + 1;
				bottomEnd = -1;
			}
		} else {
			// We have at least three places. Split the labels that don't fit
			// between the top and the bottom in proportion to the position of
			// the current section, or put them all on one side if it is far
			// from the middle.
			int toDistribute = sectionLabels.length - potentialSections;

			int dotsAtTop = 0;
			int dotsAtBottom = 0;
			// Far from the middle means more than three times as many labels on one side as on the
			// other. For example, index 24 has 3 labels after it and 24 > 9, so every hidden label
			// goes to the top.
			if (currentIndex > 3 * (sectionLabels.length - currentIndex - 1)) {
				dotsAtTop = toDistribute;
			} else if ((sectionLabels.length - currentIndex - 1) > 3
					* (currentIndex)) {
				dotsAtBottom = toDistribute;
			} else {
				dotsAtTop = currentIndex * toDistribute / sectionLabels.length;
				dotsAtBottom = toDistribute - dotsAtTop;
			}

			if (dotsAtTop > 0) {
				// Each run covers dotsAtTop + 1 labels and its first is drawn as a dot, so it
				// saves dotsAtTop rows and sits centred within its side. Example: 20 rows, current
				// index 14 and 8 labels to hide give 4 at the top and 4 at the bottom. The top run
				// is 4..8 and the bottom run 19..23, leaving 20 shown.
				topStart = (currentIndex - (dotsAtTop + 1)) / 2;
				topEnd = topStart + dotsAtTop + 1 - 1;
			} else {
				topStart = topEnd = -1;
			}

			if (dotsAtBottom > 0) {
				bottomStart = currentIndex
						+ 1
						+ (sectionLabels.length - 1 - currentIndex
								- (dotsAtBottom + 1)) / 2;
				bottomEnd = bottomStart + dotsAtBottom + 1 - 1;
			} else {
				bottomStart = bottomEnd = -1;
			}
		}
	}

	/**
	 * Gets the index of the current section in the {@link #sectionLabels}
	 * array.
	 */
	int getCurrentSectionIndex() {
		for (int i = 0; i < sectionLabels.length; i++) {
			if (currentSection == sectionLabels[i]) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// If user is dragging over the labels, ignore list scrolling
		if (!syncWithScroll) {
			return;
		}

		int firstVisible = listView.getFirstVisiblePosition();

		// The section is reread only when the first visible item changes, so there is no redraw on
		// every scroll frame.
		if (this.firstVisible != firstVisible) {
			this.firstVisible = firstVisible;
			currentSection = sectionLabels[indexer.getSectionForPosition(this.firstVisible)];
			updateRanges();

			invalidate();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		updateRanges();
	}

	/**
	 * Scrolls the attached ListView to the current section
	 */
	void scrollToSection() {
		int pos = indexer.getPositionForSection(getCurrentSectionIndex());
		// A position of -1 leaves the list where it is.
		if (pos != -1) {
			listView.setSelection(pos);
		}
	}
}
