/*
 * Orders application entities by ascending distance, leaving the ordering itself to the distance
 * field's own compareTo.
 */
package com.telmera.slp.database;

import com.telmera.smartleftpage.library.provider.application.AbstractApplicationEntity;

import java.util.Comparator;

public class DistanceComparator implements Comparator<AbstractApplicationEntity> {
    @Override
    public int compare(AbstractApplicationEntity lhs, AbstractApplicationEntity rhs) {
        return lhs.distance.compareTo(rhs.distance);
    }
}
