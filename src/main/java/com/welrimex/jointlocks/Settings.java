/*
 * Joins the four private string constants, in the order 1 to 4, into the single public LicenseKey.
 * Because all four are static final literals, the joined value is a compile-time constant, and
 * only the whole string is visible outside the class.
 */
package com.welrimex.jointlocks;

public final class Settings {
	private static final String LicenseKey1 = "MIIBImONXwxnjwjE6d9EDJFMVBRHHW8AYYNTJbZWVQJLbfsCabE7RgmTOtb5ff9l7+THdCr54YQgiRNOZ3pPRZFRG4wAltvjvLu8UhkoGxR";						
	private static final String LicenseKey2 = "lmJ/9b4na0ZM8ncmIDU1YUmQkOiUAAzLvcMRuBME8gw5vm/feS6tTbl1ZmKlOX+yAOknm1IU6lZvib04YgSUYcq8KD7PfPlbhOaveVLo9rg";						
	private static final String LicenseKey3 = "fd+aQwyJ6JVbcwNWNQjQCv7IxiiLHnK8xlPkuOYmdaiTJ8ZzZVcXUx16rqUEL2Xo8Xl4lfB95THpw6o5w6tT7tWG6JSNDBEMO5W99EQswCe";						
	private static final String LicenseKey4 = "/o4qI5DADCjOu6s648PgZsE9YgsPBPYFJlOr3V2H6lsbXJiUEfzvcJb1sL8wPgCTQNBJIHI";	
	public static final String LicenseKey = LicenseKey1+LicenseKey2+LicenseKey3+LicenseKey4;	
}
