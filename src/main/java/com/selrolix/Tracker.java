package com.selrolix;

/**
 * The Tracker instance, obtained by {@link SelroLix#getTracker()}.
 */
public class Tracker {
    Tracker() {
    }
}
