package com.dalrolia.view.sortlistview;

import java.util.Comparator;

import com.dalrolia.carsource.select.CarBand;

/**
 * Orders brands by their sort letter (the pinyin initial the server sends), with "#" (no letter)
 * after Z.
 */
public class PinyinComparator implements Comparator<CarBand> {

	@Override
	public int compare(CarBand o1, CarBand o2) {
		// Checked first, so two "#" brands compare equal.
		if (o1.sortLetters.equals(o2.sortLetters)) {
			return 0;
		} else if (o1.sortLetters.equals("#")) {
			return 1;
		} else if (o2.sortLetters.equals("#")) {
			return -1;
		}
		// Plain String order; "#" would sort before "A" without the checks above.
		return o1.sortLetters.compareTo(o2.sortLetters);
	}
}
