/*
 * Builds Comparators for sorting deals and map points. getComparator maps each JalvetixSortType to
 * a comparator configured by int flags, where 0 means ascending and 1 descending. Distance
 * comparators ask each Deal for its distance through a stored Context. Price and discount
 * comparators parse the deal's string fields as doubles. Most comparators break ties by title.
 */
package com.jalvetix.v4.utils;

import android.content.Context;

import com.jalvetix.maps.clusters.JalvetixPoi;
import com.jalvetix.v4.model.Deal;

import java.util.Comparator;

public class JalvetixComparator {

	public enum JalvetixSortType {
		DEFAULT, DEFAULT_DIRECTORY, PRECIO_ASC, DISTANCIA_ASC, DISTANCIAPOI, PRECIO_DESC, DISTANCIA_DESC, PRECIO_ASC_DISTANCIA_ASC, PRECIO_ASC_DISTANCIA_DESC, PRECIO_DESC_DISTANCIA_ASC, PRECIO_DESC_DISTANCIA_DESC, DESCUENTO, RANKING, NOVEDADES
	}

	Context ctx;

	public Comparator<Deal> getComparator(JalvetixSortType type, Context ctx) {
		this.ctx = ctx;
		switch (type) {
		case DEFAULT:
			return new PlanComparatorSort();
		case DEFAULT_DIRECTORY:
			return new PlanDefaultComparator(ctx);
		case PRECIO_ASC:
			return new PlanComparatorPrice(0);
		case DISTANCIA_ASC:
			return new PlanComparatorDistance(0, ctx);
		case PRECIO_DESC:
			return new PlanComparatorPrice(1);
		case DISTANCIA_DESC:
			return new PlanComparatorDistance(1, ctx);
		case PRECIO_ASC_DISTANCIA_ASC:
			return new PlanComparatorPriceDistance(0, 0, ctx);
		case PRECIO_ASC_DISTANCIA_DESC:
			return new PlanComparatorPriceDistance(0, 1, ctx);
		case PRECIO_DESC_DISTANCIA_ASC:
			return new PlanComparatorPriceDistance(1, 0, ctx);
		case PRECIO_DESC_DISTANCIA_DESC:
			return new PlanComparatorPriceDistance(1, 1, ctx);

		case DESCUENTO:
			// The flag is fixed at 1, so DESCUENTO always puts the highest discount first.
			return new PlanComparatorDescuento(1);
		case RANKING:
			return new PlanComparatorRanking();
		case NOVEDADES:
			return new PlanComparatorNovedades();
		}
		// Reached for DISTANCIAPOI, the only enum value with no case above, so that type yields
		// null.
		return null;
	}

	public Comparator<JalvetixPoi> getComparatorPoi(Context ctx) {
		return new PlanComparatorDistancePoi(ctx);

	}

	// Ordena según el número de orden y, si coincide, por título
	public class PlanComparatorSort implements Comparator<Deal> {

		public PlanComparatorSort() {

		}

		public int compare(Deal a, Deal b) {
			int c = 0;
			if (!a.getOrderSortNumber().equals(b.getOrderSortNumber())) {
				c = a.getOrderSortNumber().compareTo(b.getOrderSortNumber());
			} else
				c = a.getTitle().compareTo(b.getTitle());
			return c;
		}
	}

	/**
	 * Orders the same way as PlanComparatorSort: by order number, then by title.
	 */
	public class PlanDefaultComparator implements Comparator<Deal> {

		private Context ctx;

		public PlanDefaultComparator(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public int compare(Deal objectA, Deal objectB) {
			int c = 0;
			if (!objectA.getOrderSortNumber().equals(objectB.getOrderSortNumber())) {
				c = objectA.getOrderSortNumber().compareTo(objectB.getOrderSortNumber());
			} else {
				c = objectA.getTitle().compareTo(objectB.getTitle());
			}
			return c;
		}
	}

	/**
	 * Orders points by the integer distance their deal reports through the Context, smallest
	 * first, with title as the tie-break.
	 */
	public class PlanComparatorDistancePoi implements Comparator<JalvetixPoi> {
		private Context ctx;

		public PlanComparatorDistancePoi(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public int compare(JalvetixPoi objectA, JalvetixPoi objectB) {
			Integer n1 = objectA.getDeal().getDistance(this.ctx, false);
			Integer n2 = objectB.getDeal().getDistance(this.ctx, false);
			int c = 0;
			if (n1.equals(n2)) {
				c = objectA.getDeal().getTitle().compareTo(objectB.getDeal().getTitle());
			} else {
				c = n1.compareTo(n2);

			}

			return c;
		}
	}

	/**
	 * Compares the Double each deal returns from getDistanceToMap, ascending, with ties broken by
	 * title. No factory method returns it, and as an inner class it needs an enclosing
	 * JalvetixComparator instance to be created.
	 */
	public class PlanComparatorDistanceToPoint implements Comparator<JalvetixPoi> {

		@Override
		public int compare(JalvetixPoi objectA, JalvetixPoi objectB) {
			Double n1 = objectA.getDeal().getDistanceToMap();
			Double n2 = objectB.getDeal().getDistanceToMap();
			int c = 0;
			if (n1.equals(n2)) {
				c = objectA.getDeal().getTitle().compareTo(objectB.getDeal().getTitle());
			} else {
				c = n1.compareTo(n2);

			}

			return c;
		}
	}

	public class PlanComparatorDistance implements Comparator<Deal> {

		// ascendente = 0, descendente = 1
		private int ascDesc = 0;
		private Context ctx;

		public PlanComparatorDistance(int ascDesc, Context ctx) {
			this.ascDesc = ascDesc;
			this.ctx = ctx;
		}

		@Override
		public int compare(Deal objectA, Deal objectB) {
			int c = 0;
			Integer n1 = objectA.getDistance(this.ctx, false);
			Integer n2 = objectB.getDistance(this.ctx, false);

			// Equal distances return 0, so a stable sort keeps those deals in their incoming
			// order.
			if (ascDesc == 0) {
				c = n1.compareTo(n2);
			} else {
				c = n2.compareTo(n1);
			}

			return c;
		}
	}

	/**
	 * Parses each getDiscount string on every comparison. A non-numeric value makes parseDouble
	 * throw NumberFormatException, which ends the sort.
	 */
	public class PlanComparatorDescuento implements Comparator<Deal> {
		private int ascDesc = 0;

		public PlanComparatorDescuento(int ascDesc) {
			this.ascDesc = ascDesc;
		}

		@Override
		public int compare(Deal objectA, Deal objectB) {
			int c = 0;

			Double n1 = Double.parseDouble(objectA.getDiscount());
			Double n2 = Double.parseDouble(objectB.getDiscount());

			if (ascDesc == 0) {
				c = n1.compareTo(n2);
			} else {
				c = n2.compareTo(n1);
			}
			return c;
		}
	}

	// Ordena según el precio; los precios a 0 van al final
	public class PlanComparatorPrice implements Comparator<Deal> {

		// ascendente = 0, descendente = 1
		private int ascDesc = 0;

		public PlanComparatorPrice(int ascDesc) {
			this.ascDesc = ascDesc;
		}

		public int compare(Deal a, Deal b) {
			int c = 0;

			// Asignamos a c el resultado de la comparación de los dos precios
			Double n1 = Double.parseDouble(a.getSpecialPrice());
			Double n2 = Double.parseDouble(b.getSpecialPrice());
			// Example: prices 0, 5 and 12 sort ascending as 5, 12, 0, because 0 becomes MAX_VALUE.
			// Descending they sort as 0, 12, 5, so zero-priced deals come first in that order.
			if (n1 == 0)
				n1 = Double.MAX_VALUE;
			if (n2 == 0.0)
				n2 = Double.MAX_VALUE;

			// Two zero prices both become MAX_VALUE and are then ordered by title.
			if (!n1.equals(n2)) {
				if (ascDesc == 0) {
					c = n1.compareTo(n2);
				} else {
					c = n2.compareTo(n1);
				}
			} else
				c = a.getTitle().compareTo(b.getTitle());

			return c;
		}
	}

	public class PlanComparatorPriceDistance implements Comparator<Deal> {
		// ascendente = 0, descendente = 1
		private int price = 0;
		private int distance = 0;
		private Context ctx;

		public PlanComparatorPriceDistance(int price, int distance, Context ctx) {
			this.price = price;
			this.distance = distance;
			this.ctx = ctx;
		}

		@Override
		public int compare(Deal lhs, Deal rhs) {
			Double n1 = Double.parseDouble(lhs.getSpecialPrice());
			Double n2 = Double.parseDouble(rhs.getSpecialPrice());
			// Unlike PlanComparatorPrice, a zero price is not moved, so it sorts first when
			// ascending. Example: two deals priced 10 at distances 3 and 7 sort 3 before 7 when
			// distance is 0, and 7 before 3 when it is 1.
			if (!n1.equals(n2)) {
				if (price == 0) {
					return n1.compareTo(n2);
				} else {
					return n2.compareTo(n1);
				}
			} else {
				if (distance == 0) {
					return lhs.getDistance(this.ctx, false).compareTo(rhs.getDistance(this.ctx, false));
				} else {
					// Integer.compareTo returns -1, 0 or 1, so negating it cannot overflow and
					// simply reverses the order.
					return -lhs.getDistance(this.ctx, false).compareTo(rhs.getDistance(this.ctx, false));
				}
			}
		}
	}

	public class PlanComparatorRanking implements Comparator<Deal> {

		@Override
		public int compare(Deal objectA, Deal objectB) {
			int c = 0;
			if (objectA.getRatingScore() != objectB.getRatingScore()) {
				// Negated so the higher rating score sorts first.
				c = -objectA.getRatingScore().compareTo(objectB.getRatingScore());
			} else {
				c = objectA.getTitle().compareTo(objectB.getTitle());
			}
			return c;
		}
	}

	public class PlanComparatorNovedades implements Comparator<Deal> {

		@Override
		public int compare(Deal objectA, Deal objectB) {
			int c = 0;
			// Dates are compared as strings and the result is negated, so the lexically greatest
			// value comes first. Values that are equal ignoring case fall back to title.
			if (!objectA.getInitialDateMin().equalsIgnoreCase(objectB.getInitialDateMin())) {
				c = -objectA.getInitialDateMin().compareTo(objectB.getInitialDateMin());
			} else {
				c = objectA.getTitle().compareTo(objectB.getTitle());
			}
			return c;
		}
	}
}
