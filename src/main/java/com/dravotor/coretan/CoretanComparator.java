/*
 * Orders Coretans by publish time, newest first, by wrapping each getDatePublished value in a Date
 * and comparing in reverse.
 */
package com.dravotor.coretan;

import com.dravotor.data.Coretan;

import java.util.Comparator;
import java.util.Date;

public class CoretanComparator implements Comparator<Coretan> {

    // newest published first
    @Override
    public int compare(Coretan lhs, Coretan rhs) {
        Date lhsDate = new Date(lhs.getDatePublished());
        Date rhsDate = new Date(rhs.getDatePublished());
        return rhsDate.compareTo(lhsDate);
    }

}
