package com.aldetro.drastic.data;

/**
 * The background image of a layout: a file name in the backgrounds folder, or null.
 */
public class TextureState
{
    /**
     * Null means no background image; otherwise a bare name inside the backgrounds folder.
     */
    public String texturePath;
}
