package com.mirabex.tunekast3.utils.ads;

import com.google.inject.Singleton;

/**
 * App-wide holder of the AdMarvel SDK state, created when the app starts. The SDK keeps its state
 * itself, so nothing is held here yet.
 */
@Singleton
public class AdMarvelHolder {
}
