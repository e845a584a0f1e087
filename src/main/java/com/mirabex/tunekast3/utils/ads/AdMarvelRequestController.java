package com.mirabex.tunekast3.utils.ads;

import com.google.inject.Singleton;

/**
 * App-wide controller for AdMarvel requests of the content list's ad blocks, handed out by
 * VerticalUiController.getAdMarvelRequestController(). No ad block uses it yet.
 */
@Singleton
public class AdMarvelRequestController {
}
