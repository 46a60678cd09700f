package com.selralia.bases.models;

/**
 * An entry of the navigation drawer of SlashBaseActionBarActivity. The activity only lists the
 * items and hands the chosen one back to its SlashDrawerListener, which draws and handles it.
 */
public class ItemNavigationMenu {
}
