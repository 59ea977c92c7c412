// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSPopUpButton: a list of item titles and the selected one (none: index -1, titleOfSelectedItem null).
// The first item added to an empty menu becomes selected; selecting an absent title clears the selection.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;

import java.util.Vector;

public class NSPopUpButton extends NSButton {
	private Vector _items = new Vector();
	private int _selected = -1;

	public void removeAllItems() {
		_items.removeAllElements();
		_selected = -1;
	}

	public void addItem(String title) {
		_items.addElement(title);
		if (_items.size() == 1) _selected = 0;
	}

	public void addItemsWithTitles(NSArray titles) {
		for (int i = 0; i < titles.count(); i++) {
			addItem((String)titles.objectAtIndex(i));
		}
	}

	public void selectItemAtIndex(int index) {
		_selected = index;
	}

	public void selectItemWithTitle(String title) {
		_selected = _items.indexOf(title);
	}

	public String titleOfSelectedItem() {
		return _selected < 0 ? null : (String)_items.elementAt(_selected);
	}
}
