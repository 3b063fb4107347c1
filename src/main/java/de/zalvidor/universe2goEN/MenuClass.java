/*
 * Holds one menu node as plain mutable state: its texts, type and key, the data and object index
 * it carries, and its links up to a parent and down to its children. The parent link and the child
 * list together form the tree, and no method here keeps the two sides matched, so whoever builds
 * the tree sets both.
 */
package de.zalvidor.universe2goEN;

import java.util.ArrayList;

/**
 * MenuClass is one node of the menu tree read from data/menu.txt
 * or built from an object list
 */

public class MenuClass {

	private String id;
	private String title;
	private int index;
	private String type;
	private String activationText;
	private String selectionKey;
	private MenuClass parentMenu;
	private int parentMenuIndex;
	/**
	 * Starts as an empty list, so a fresh node reports no children rather than null; getItemList
	 * hands out this same list, so adding to the result adds to the node.
	 */
	private ArrayList<MenuClass> itemList = new ArrayList<MenuClass>();
	private String stringData;
	private int objectIndex;
	private boolean belowHorizon;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }

	public int getIndex() { return index; }
	public void setIndex(int index) { this.index = index; }

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }

	public String getActivationText() { return activationText; }
	public void setActivationText(String activationText) { this.activationText = activationText; }

	public String getSelectionKey() { return selectionKey; }
	public void setSelectionKey(String selectionKey) { this.selectionKey = selectionKey; }

	public MenuClass getParentMenu() { return parentMenu; }
	public void setParentMenu(MenuClass parentMenu) { this.parentMenu = parentMenu; }

	public int getParentMenuIndex() { return parentMenuIndex; }
	public void setParentMenuIndex(int parentMenuIndex) { this.parentMenuIndex = parentMenuIndex; }

	public ArrayList<MenuClass> getItemList() { return itemList; }
	/**
	 * Stores the given list itself, not a copy, so later changes by the caller show through, and
	 * passing null makes getItemList return null.
	 */
	public void setItemList(ArrayList<MenuClass> itemList) { this.itemList = itemList; }

	public String getStringData() { return stringData; }
	public void setStringData(String stringData) { this.stringData = stringData; }

	public int getObjectIndex() { return objectIndex; }
	public void setObjectIndex(int objectIndex) { this.objectIndex = objectIndex; }

	public boolean isBelowHorizon() { return belowHorizon; }
	public void setBelowHorizon(boolean belowHorizon) { this.belowHorizon = belowHorizon; }
}
