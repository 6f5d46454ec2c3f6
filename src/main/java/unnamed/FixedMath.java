package unnamed;

/** 16.16 fixed-point numbers. */
public final class FixedMath {

	private FixedMath() {
	}

	/** Decimal text such as "-2.414" as 16.16 fixed point. */
	public static int parse(String s) {
		return (int) Math.round(Double.parseDouble(s) * 65536.0);
	}
}
