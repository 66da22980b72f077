package es.cylatro.android.lib.accessibility.reviewcursor;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import es.cylatro.android.lib.accessibility.braille.BrailleCommon;
import es.cylatro.android.lib.accessibility.util.SoundManager;
import es.cylatro.android.lib.accessibility.view.AccessibleSpinner;
import es.cylatro.android.lib.accessibility.view.AccessibleSpinnerMultiple;
import es.cylatro.android.lib.accessibility.view.AccessibleTextView;
import es.cylatro.android.lib.accessibility.view.AccessibleView;

import java.util.Vector;

/**
 * Review cursor that lets a visually impaired user navigate the accessible elements of the UI in
 * order and output them on a braille display.
 */
public class BrailleReviewCursor {
  /**
   * Object that represents top level container view. Used for recursively searching for elements
   * when moving the cursor.
   */
  private ViewGroup mainView = null;
  /**
   * Current element object within view.
   */
  private AccessibleReviewCursorElement currentElement = null;
  /**
   * Highest level container such as a dialog. When set, it is the only element reviewed.
   */
  private AccessibleReviewCursorElement topLevelReviewCursorElement = null;
  /**
   * Ordered vector list of review cursor elements. This determines the order in which elements are
   * visited through next/previous commands.
   */
  private Vector<AccessibleReviewCursorElement> mReviewCursorElements = null;

  /**
   * Sound manager
   */
  private SoundManager soundManager = null;

  /**
   * Constructor.
   */
  public BrailleReviewCursor() {
  }

  /**
   * Intended for Dialog elements as they are not a child of a ViewGroup, but rather a child of a
   * Window. The given element is currently ignored.
   * 
   * @param e The AccessibleReviewCursorElement to be set as top level.
   */
  public void setTopLevelReviewCursorElement(AccessibleReviewCursorElement e) {
  }

  /**
   * Set the root level view for this BrailleReviewCursor.
   * 
   * @param v The root level ViewGroup object.
   */
  public void setView(ViewGroup v) {
    mainView = v;
  }

  /**
   * Used to activate the review cursor for a view. Selects the element with focus, or the first
   * element if none has it, and outputs it.
   * 
   * @return true if any element was found, false otherwise.
   */
  public boolean activate() {
    boolean retVal = false;

    // Clear existing elements found previously
    this.currentElement = null;

    // The list is rebuilt on every activation. When it is not null, it holds at least one element.
    this.mReviewCursorElements = getSortedElements(mainView);

    if (this.mReviewCursorElements != null) {
      for (AccessibleReviewCursorElement elem : mReviewCursorElements) {
        Log.e("EDIT", "Elem: " + elem);
      }
    }

    if (this.mReviewCursorElements != null) {
        // Assigned directly, not through setCurrentElement. A focused element missing from the
        // list, or no focus at all (null), falls back to the first element.
        currentElement = getAccessibleViewWithFocus(mainView);
        boolean bFound = false;

        for (AccessibleReviewCursorElement e : this.mReviewCursorElements) {
            if (e == this.currentElement) {
                bFound = true;
                break;
            }
        }

        if (!bFound) {
            Log.e("EDIT", "Braille Review Cursor element with focus not found. Defaulting to first");
            // If the focused element was not in the list, it receives onReviewCursorLeave here
            // before the first element takes over.
            this.setCurrentElement(this.mReviewCursorElements.get(0));
        }

        // Send to activated element
        this.brailleOutCurrentElement();
        retVal = true;
    }

    return retVal;
  }

  /**
   * Sets the specified element as currently active.
   * 
   * @param elem The specified element to set as currently active for review.
   */
  private void setCurrentElement(AccessibleReviewCursorElement elem) {
    if (currentElement != null) {
      currentElement.onReviewCursorLeave();
    }
    currentElement = elem;
  }

  /**
   * Entry point used by AccessibleReviewCursorElements to initiate output for themselves. This
   * just calls the onReviewCursorEnter method of the current element.
   */
  public void brailleOutCurrentElement() {
    if (currentElement != null) {
      currentElement.onReviewCursorEnter();
    }
  }

  /**
   * Leaves the current element and clears the selection.
   */
  public void deactivate() {
    setCurrentElement(null);
  }

  /**
   * Test if the specified view has the parent class type.
   * 
   * @param v Specified View.
   * @param c Class looked for among the parents of the view.
   * @return boolean
   */
  private boolean hasParentOfClass(View v, Class<?> c) {
    boolean bRes = false;
    ViewParent parent = v.getParent();

    while (parent != null) {
      // Matches the exact class only; subclasses of c do not count.
      if (parent.getClass().equals(c)) {
        bRes = true;
        break;
      }
      parent = parent.getParent();
    }
    return bRes;
  }

  /**
   * Test if the specified view means that it must be ignored.
   * 
   * @param v Specified View.
   * @return boolean
   */
  private boolean mustFilterView(View v) {
    boolean bFind = false;
    // Temporary solution: do not consider the AccessibleTextView if its parent
    // is of class AccessibleSpinner or AccessibleSpinnerMultiple.
    if (v.getClass().equals(AccessibleTextView.class)) {
      bFind = hasParentOfClass(v, AccessibleSpinner.class) || hasParentOfClass(v, AccessibleSpinnerMultiple.class);
    }
    return bFind;
  }

  /**
   * This function will find the AccessibleReviewCursorElements scattered on the UI tree and put
   * them in a list.
   * 
   * @param parent the handle to the parent ViewGroup
   * @param mList the list where new AccessibleReviewCursorElement will be added
   */
  private void fillElementChild(ViewGroup parent, Vector<AccessibleReviewCursorElement> mList) {
    int i = 0;

    if (parent != null) {
      int childCount = parent.getChildCount();
      for (i = 0; i < childCount; i++) {
        View child = parent.getChildAt(i);
        // Only visible children are considered
        if (child != null && child.getVisibility() == View.VISIBLE) {
          // Depth-first pre-order: an element that is also a ViewGroup comes before its own
          // descendants.
          if ((child instanceof AccessibleReviewCursorElement)
              && (!mustFilterView(child))) {
            mList.add(((AccessibleReviewCursorElement) child));
          }

          if (child instanceof ViewGroup) {
            fillElementChild((ViewGroup) child, mList);
          }
        }
      }
    }
  }

  /**
   * This method fills a Vector with the elements of the view hierarchy in tree order.
   * 
   * @param view The handle to the parent ViewGroup
   * @return a Vector with all the interactable elements, or null if there are none
   */
  Vector<AccessibleReviewCursorElement> getSortedElements(
      ViewGroup view) {
    Vector<AccessibleReviewCursorElement> mList = new Vector<AccessibleReviewCursorElement>();
    if (topLevelReviewCursorElement != null) {
      mList.add(topLevelReviewCursorElement);
    } else if (view == null) {
      // No root view and no top-level element gives null, not an empty list.
      mList = null;
    } else {
      // First build the list of interactable elements
      fillElementChild(view, mList);
      // No elements found
      if (mList.size() == 0) mList = null;
    }
    return mList;
  }

  /**
   * Returns the instance of AccessibleReviewCursorElement which has focus or contains the child
   * with focus. Search starts at the focused view inside the passed viewGroup and walks up through
   * its parents.
   * 
   * @param view ViewGroup organizational view element to start search in.
   * @return AccessibleReviewCursorElement with current focus.
   */
  public AccessibleReviewCursorElement getAccessibleViewWithFocus(ViewGroup view) {
    AccessibleReviewCursorElement retVal = null;
    if (topLevelReviewCursorElement != null) {
      retVal = topLevelReviewCursorElement;
    } else if (view == null) {
      retVal = null;
    } else {
      // Walking up ends at the window root, which is a ViewParent but not a View. If no element is
      // found first, that cast throws, and the catch turns it into null.
      try {
        View v = view.findFocus();
        while (v != null) {
          if (v instanceof AccessibleReviewCursorElement) return (AccessibleReviewCursorElement) v;
          v = (View) v.getParent();
        }
      } catch (Exception e) {
        retVal = null;
      }
    }
    return retVal;
  }

  /**
   * Called from AccessibleInputManager whenever the user executes a command for reading the screen.
   * This is the core method responsible for UI navigation.
   * 
   * @param command Identifier of the command that was executed.
   */
  public boolean onNavigationCommand(int command) {
    // mReviewCursorElements must be non-null, which requires a successful activate(), or the
    // navigation cases throw NullPointerException. Every command, known or not, returns true.
    switch (command) {
    
      case BrailleCommon.EEngine_PrevCharacter:
      case BrailleCommon.EEngine_PrevLine:
      case BrailleCommon.EEngine_PrevControl:
      case BrailleCommon.EEngine_PrevTabControl: {
        // Move backwards/up through the list
        int index = this.mReviewCursorElements.indexOf(currentElement);
        
        // When the current element is not in the list, moving backwards starts at the last
        // element. From the first element, index becomes -1 and only the limit sound plays; there
        // is no wrap-around.
        if (index == -1) {
          index = this.mReviewCursorElements.size() - 1;
        } else {
          index--;
        }
        
        if (index >= 0 && index < this.mReviewCursorElements.size()) {
          setCurrentElement(this.mReviewCursorElements.get(index));
          brailleOutCurrentElement();
        } else {
          if (soundManager != null) {
            soundManager.notifyLimitReached();
          }
        }
      }
        break;
        
      case BrailleCommon.EEngine_NextCharacter:
      case BrailleCommon.EEngine_NextLine:
      case BrailleCommon.EEngine_NextControl:
      case BrailleCommon.EEngine_NextTabControl: {
        // Move forwards/down through the list
        int index = this.mReviewCursorElements.indexOf(currentElement);
        
        // When the current element is not in the list, moving forwards starts at the first
        // element. Past the last one, only the limit sound plays.
        if (index == -1) {
          index = 0;
        } else {
          index++;
        }
        
        if (index >= 0 && index < this.mReviewCursorElements.size()) {
          setCurrentElement(this.mReviewCursorElements.get(index));
          brailleOutCurrentElement();
        } else {
          if (soundManager != null) {
            soundManager.notifyLimitReached();
          }
        }
      }
        break;
    
      case BrailleCommon.EEngine_Enter: {
        // Activate UI control
        if (currentElement != null && currentElement instanceof AccessibleView) {
          View v = (View)currentElement;
          
          // A focusable element takes real focus. Otherwise the nearest ancestor that is a review
          // element is asked to move to the screen position of the view's top-left corner.
          if (v.isFocusable()) {
            try {
              v.requestFocus(AccessibleView.FOCUS_NO_SPEAK);
              
              if (soundManager != null) {
                soundManager.notifyFocusChangeEvent();
              }
            } catch (Exception e) {
              Log.e("EDIT", "Exception setting focus to control from braille cursor: " + e);
            }
          } else {
            ViewParent parent = v.getParent();
            
            while (parent != null) {
              // If it is an AccessibleReviewCursorElement found.
              if (parent instanceof AccessibleReviewCursorElement) break;
              parent = parent.getParent();
            }

            // With no such ancestor, the command does nothing.
            if (parent != null) {
                int[] coords = new int[2];
                v.getLocationOnScreen(coords);
                AccessibleReviewCursorElement elem = (AccessibleReviewCursorElement)parent;
                elem.onReviewMoveToPosition(coords[0], coords[1]);
                if (soundManager != null) {
                  soundManager.notifyFocusChangeEvent();
                }
            }
          }
        }
      }
    }

    return true;
  }

  /**
   * Set the sound manager used by this review cursor to notify about events.
   * 
   * @param sm The SoundManager to be used.
   */
  public void setSoundManager(SoundManager sm) {
    this.soundManager = sm;
  }
  
}
