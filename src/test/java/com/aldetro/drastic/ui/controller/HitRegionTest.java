/*
 * Checks the controller's touch hit tests: rectangles include their edges, circles their rim, and
 * the combined region needs both.
 */
package com.aldetro.drastic.ui.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HitRegionTest {
    @Test
    public void rectangleEdgesAreInside() {
        HitRegion r = new RectHitArea(10, 20, 30, 40);
        assertTrue(r.contains(10, 20));
        assertTrue(r.contains(30, 40));
        assertFalse(r.contains(9, 30));
        assertFalse(r.contains(20, 41));
    }

    @Test
    public void rectCircleNeedsBothTests() {
        // Right half of a disc of radius 10 around (0, 0).
        HitRegion r = new RectCircleRegion(0, -10, 10, 10, 0, 0, 10);
        assertTrue(r.contains(10, 0));
        assertFalse(r.contains(-1, 0));
        // (10, 10) is in the rectangle but about 14.1 from the centre, beyond radius 10.
        assertFalse(r.contains(10, 10));
        // A 3-4-5 triangle puts (3, 4) exactly on the rim; (4, 4) is about 5.66 away.
        assertTrue(new CircleRegion(0, 0, 5).contains(3, 4));
        assertFalse(new CircleRegion(0, 0, 5).contains(4, 4));
    }
}
