package com.dalrolia.util;

/**
 * The quadratic a*x*x + b*x + c = 0. ImageCompressUtil solves x*x - x + c = 0 with c in [0, 1/3)
 * and uses sqrt(root)*100 as the JPEG quality.
 */
public class MathUtils {

	private double a;
	private double b;
	private double c;

	public MathUtils(double a, double b, double c) {
		this.a = a;
		this.b = b;
		this.c = c;
	}

	/**
	 * The larger real root. Without a real root (b*b - 4*a*c < 0) it returns -b/(2a), where the
	 * curve comes closest to 0. For x*x - x + c this gives 1 for c = 0, falling to 0.5 from
	 * c = 0.25 on.
	 */
	public double getRoot() {
		double d = b * b - 4 * a * c;
		if (d < 0) {
			// With a == 0, both returns divide by zero and give Infinity or NaN.
			return -b / (2 * a);
		}
		// Adding the square root gives the larger root only when a > 0.
		return (-b + Math.sqrt(d)) / (2 * a);
	}
}
