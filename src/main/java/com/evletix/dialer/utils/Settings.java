/*
 * A plain holder whose public fields SettingsXMLHandler fills by reflection on element names, so
 * renaming a field changes which element it reads. The colour fields default to 0, and
 * baseAppTheme defaults to "ics".
 */
package com.evletix.dialer.utils;

/**
 * The colours of a saved custom theme, as CustomColors writes them to settings.xml. Each field is
 * named like its element there.
 */
public class Settings {
    public String baseAppTheme = "ics";
    public int appColorBackground;
    public int listNameColor, listNumberColor, listTimeColor, listMoreColor, listBackgroundColor,
            listBackgroundSelectedColor, listMoreBackColor, listHighlightColor;
    public int keyNumberTextColor, keyLettersTextColor, keyLettersAltTextColor, keyBorderTopColor,
            keyBorderBottomColor, keyBorderLeftColor, keyBorderRightColor, keyShadowColor,
            keyBackgroundPressedColor, keyBackgroundColor;
    public int callTextColor, callBackgroundColor, callBackgroundPressedColor;
}
