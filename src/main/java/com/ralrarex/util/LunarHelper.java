/*
 * Converts between solar and lunar dates in Julian day numbers shifted by a fixed LOCAL_TIMEZONE
 * offset. LunarYear builds, from NewMoon, SunLongitude and LunarMonth11, a table of month starts
 * from month 11 of the previous year to month 11 of the given year, and Lunar2Solar and
 * Solar2Lunar search it. yearLunar and processDayLunar name a year or day from CAN and CHI by
 * counting from 1996 reference points.
 */
package com.ralrarex.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class LunarHelper {

    /**
     * LocalToJD subtracts and LocalFromJD adds LOCAL_TIMEZONE / 24 days, about 0.2917 for 7.
     */
    public static double LOCAL_TIMEZONE = 7.0;
    public static double PI = Math.PI;
    public static String stringTAG = "LunarHelper";
    private static String[] CAN = new String[]{"Giáp", "Ất", "Bính", "Đinh", "Mậu", "Kỷ", "Canh", "Tân", "Nhâm", "Quý"};
    private static String[] CHI = new String[]{"Tý", "Sửu", "Dần", "Mão", "Thìn", "Tỵ", "Ngọ", "Mùi", "Thân", "Dậu", "Tuất", "Hợi"};
    public static final double[] SUNLONG_MAJOR = {
            0.0D,
            PI / 6.0D,
            2.0D * PI / 6.0D,
            3.0D * PI / 6.0D,
            4.0D * PI / 6.0D,
            5.0D * PI / 6.0D,
            PI,
            7.0D * PI / 6.0D,
            8.0D * PI / 6.0D,
            9.0D * PI / 6.0D,
            10.0D * PI / 6.0D,
            PI * 11.0D / 6.0D
    };


    /**
     * LunarYear(y) starts at month 11 of y - 1, so months 11 and 12 use the next year's table. The
     * first matching row wins, which for month 11 is row 0; a leap flag of 1 on a non-leap month
     * matches no row and throws.
     */
    public static int[] Lunar2Solar(int lunarDay, int lunarMonth, int lunarYear, int lunarLeap) {
        int[] ret = null;
        if (lunarMonth >= 11) {
            lunarYear = lunarYear + 1;
        }
        int[][] listLunarMonthOfSolarYear = LunarYear(lunarYear);
        for (int i = 0; i < listLunarMonthOfSolarYear.length; i++) {
            int[] row = listLunarMonthOfSolarYear[i];
            if (row[3] == lunarMonth && row[4] == lunarLeap) {
                ret = row;
                break;
            }
        }
        if (ret == null) {
            throw new RuntimeException("Incorrect input!");
        }
        // Day n lies n - 1 days after the row's start.
        double jd = LocalToJD(ret[0], ret[1], ret[2]) + lunarDay - 1.0D;
        return LocalFromJD(jd);
    }


    public static int[] Solar2Lunar(int solarDay, int solarMonth, int solarYear) {
        int[][] listLunarMonthOfSolarYear = LunarYear(solarYear);
        int[] firstLunarMonthOfNextYear = listLunarMonthOfSolarYear[listLunarMonthOfSolarYear.length - 1];
        double jd = LocalToJD(solarDay, solarMonth, solarYear);
        int nextYear = 0;
        // Dates on or after the closing month-11 row belong to the next year's table.
        if (jd >= LocalToJD(firstLunarMonthOfNextYear[0], firstLunarMonthOfNextYear[1], firstLunarMonthOfNextYear[2])) {
            nextYear = 1;
        }
        if (nextYear == 1) {
            solarYear = solarYear + 1;
            listLunarMonthOfSolarYear = LunarYear(solarYear);
        }
        int i = listLunarMonthOfSolarYear.length - 1;
        while (jd < LocalToJD(listLunarMonthOfSolarYear[i][0], listLunarMonthOfSolarYear[i][1], listLunarMonthOfSolarYear[i][2])) {
            i--;
        }
        // the zero-based offset into the month
        int dayOfMonth = (int) (jd - LocalToJD(listLunarMonthOfSolarYear[i][0], listLunarMonthOfSolarYear[i][1], listLunarMonthOfSolarYear[i][2]));
        int month = listLunarMonthOfSolarYear[i][3];
        // Months 11 and 12 in the table for year y belong to lunar year y - 1.
        if (month >= 11) {
            solarYear--;
        }
        return new int[]{dayOfMonth + 1, month, solarYear, listLunarMonthOfSolarYear[i][4]};
    }

    /**
     * Floors rather than truncates: INT(-1.5) is -2.
     */
    public static int INT(double d) {
        return (int) Math.floor(d);
    }

    /**
     * Returns b instead of 0, giving 1..b for positive b: MOD(24, 12) is 12, MOD(13, 12) is 1.
     */
    public static int MOD(int a, int b) {
        int result = a - b * INT((double) a / b);
        if (result != 0) {
            return result;
        }
        return b;
    }

    /**
     * Julian day at 0h UT; int divisions truncate toward zero. For 1-1-2000: 734000 - 3500 - 15 +
     * 30 + 1 = 730516, plus 1721028.5 gives 2451544.5.
     */
    public static double UniversalToJD(int D, int M, int Y) {
        double JD;
        double offset;
        if (Y > 1582 || ((Y == 1582 && M > 10) || (Y == 1582 && M == 10 && D > 14))) {
            JD = 367 * Y - INT((INT((M + 9) / 12) + Y) * 7 / 4) - INT((INT((Y + (M - 9) / 7) / 100) + 1) * 3 / 4) + INT(M * 275 / 9) + D;
            offset = 1721028.5d;
        } else {
            JD = 367 * Y - INT((Y + 5001 + INT((M - 9) / 7)) * 7 / 4) + INT(M * 275 / 9) + D;
            offset = 1729776.5d;
        }
        return JD + offset;
    }

    public static int[] LocalFromJD(double JD) {
        return UniversalFromJD(JD + (LOCAL_TIMEZONE / 24.0d));
    }

    public static double LocalToJD(int D, int M, int Y) {
        return UniversalToJD(D, M, Y) - (LOCAL_TIMEZONE / 24.0d);
    }

    /**
     * Julian day in UT of new moon k: the mean linear and T terms, plus periodic corrections C1,
     * minus deltat.
     */
    public static double NewMoon(int k) {
        double T = k / 1236.85d;
        double T2 = T * T;
        double T3 = T2 * T;
        double dr = PI / 180.0d;
        double Jd1 = 29.53058868d * k + 2415020.75933d + 1.178E-4d * T2 - 1.55E-7d * T3
                + Math.sin((132.87d * T + 166.56d - 0.009173d * T2) * dr) * 0.00033d;
        // anomalies and argument of latitude, in degrees
        double M = 29.10535608d * k + 359.2242d - 3.33E-5d * T2 - 3.47E-6d * T3;
        double Mpr = 385.81691806d * k + 306.0253d + 0.0107306d * T2 + 1.236E-5d * T3;
        double F = 390.67050646d * k + 21.2964d - 0.0016528d * T2 - 2.39E-6d * T3;
        double C1 = (0.1734d - 3.93E-4d * T) * Math.sin(M * dr) + 0.0021d * Math.sin(2.0d * dr * M)
                - 0.4068d * Math.sin(Mpr * dr) + 0.0161d * Math.sin(2.0d * dr * Mpr)
                - 0.0004d * Math.sin(3.0d * dr * Mpr) + 0.0104d * Math.sin(2.0d * dr * F)
                - 0.0051d * Math.sin((M + Mpr) * dr) - 0.0074d * Math.sin((M - Mpr) * dr)
                + 0.0004d * Math.sin((2.0d * F + M) * dr) - 0.0004d * Math.sin((2.0d * F - M) * dr)
                - 0.0006d * Math.sin((2.0d * F + Mpr) * dr) + 0.001d * Math.sin((2.0d * F - Mpr) * dr)
                + 0.0005d * Math.sin(dr * (2.0d * Mpr + M));
        // correction between dynamical time and universal time
        double deltat;
        if (T < -11.0d) {
            deltat = 8.39E-4d * T + 0.001d + 2.261E-4d * T2 - 8.45E-6d * T3 - 8.1E-8d * T * T3;
        } else {
            deltat = 2.65E-4d * T - 2.78E-4d + 2.62E-4d * T2;
        }
        return Jd1 + C1 - deltat;
    }


    /**
     * Adding 0.5 puts the day boundary at midnight. Tracing 2451544.5: Z 2451545, A 2451558, B
     * 2453082, C 6715, D 429, E 14, giving 1, 1, 2000.
     */
    public static int[] UniversalFromJD(double JD) {
        int A;
        JD += 0.5d;
        int Z = INT(JD);
        double F = JD - Z;
        if (Z >= 2299161) {
            int alpha = INT((Z - 1867216.25d) / 36524.25d);
            A = Z + 1 + alpha - INT(alpha / 4);
        } else {
            A = Z;
        }
        int B = A + 1524;
        int C = INT((B - 122.1d) / 365.25d);
        int D = B - INT(C * 365.25d);
        int E = INT(D / 30.6001d);
        int day = INT(D - INT(E * 30.6001d) + F);
        int month;
        if (E < 14) {
            month = E - 1;
        } else {
            month = E - 13;
        }
        int year;
        if (month < 3) {
            year = C - 4715;
        } else {
            year = C - 4716;
        }
        return new int[]{day, month, year};
    }

    /**
     * If the sun at that new moon's local midnight is already past 3 PI / 2, the previous new moon
     * is returned.
     */
    public static int[] LunarMonth11(int Y) {
        int k = INT((LocalToJD(31, 12, Y) - 2415021.076998695d) / 29.530588853d);
        double newMoon = NewMoon(k);
        int[] lunar = LocalFromJD(newMoon);
        // if the sun is already past 270 degrees at that new moon, month 11 began one new moon earlier
        if (SunLongitude(LocalToJD(lunar[0], lunar[1], lunar[2])) > PI * 3.0d / 2.0d) {
            return LocalFromJD(NewMoon(k - 1));
        }
        return LocalFromJD(newMoon);
    }


    /**
     * Rows are {day, month, year, lunar month number, leap flag}; rows between the two month-11
     * starts come from NewMoon(K + j).
     */
    public static int[][] LunarYear(int yyyy) {
        int[] lunarMonth11_A = LunarMonth11(yyyy - 1);
        double off = LocalToJD(lunarMonth11_A[0], lunarMonth11_A[1], lunarMonth11_A[2]) - 2415021.076998695d;
        int K = (int) Math.floor(off / 29.530588853d + 0.5d);
        int[] lunarMonth11_B = LunarMonth11(yyyy);
        // More than 365 days between month-11 starts means 13 months, so 14 rows.
        boolean leap = LocalToJD(lunarMonth11_B[0], lunarMonth11_B[1], lunarMonth11_B[2]) - LocalToJD(lunarMonth11_A[0], lunarMonth11_A[1], lunarMonth11_A[2]) > 365.0d;
        int[][] ret = !leap ? new int[13][5] : new int[14][5];
        ret[0] = new int[]{lunarMonth11_A[0], lunarMonth11_A[1], lunarMonth11_A[2], 0, 0};
        ret[ret.length - 1] = new int[]{lunarMonth11_B[0], lunarMonth11_B[1], lunarMonth11_B[2], 0, 0};
        for (int j = 1; j < ret.length - 1; j++) {
            int[] td = LocalFromJD(NewMoon(K + j));
            ret[j] = new int[]{td[0], td[1], td[2], 0, 0};
        }
        for (int i = 0; i < ret.length; i++) {
            // A 13-row table closes on 11; in a 14-row one initLeapYear brings the last row back
            // to 11.
            ret[i][3] = MOD(11 + i, 12);
        }
        if (leap) {
            initLeapYear(ret);
        }
        return ret;
    }


    /**
     * The first month whose start and next start lie in the same 30° solar sector has no major
     * term and becomes leap: it repeats the previous number (i + 10) and every later row shifts
     * down by one.
     */
    static void initLeapYear(int[][] ret) {
        double[] SL = new double[ret.length];
        for (int i = 0; i < ret.length; i++) {
            int[] lunar = ret[i];
            SL[i] = SunLongitude(LocalToJD(lunar[0], lunar[1], lunar[2]));
        }
        boolean leap = false;
        for (int i = 0; i < ret.length; i++) {
            if (leap) {
                // With the leap at i = 4, row 4 becomes leap month 2 and row 5 becomes 3.
                ret[i][3] = MOD(i + 10, 12);
            } else if (INT((SL[i] / PI) * 6.0d) == INT((SL[i + 1] / PI) * 6.0d)) {
                // the first month without a major solar term is the leap month
                leap = true;
                ret[i][4] = 1;
                ret[i][3] = MOD(i + 10, 12);
            }
        }
    }

    /**
     * Result is in radians, reduced to [0, 2 PI) by removing whole turns with floor.
     */
    public static double SunLongitude(double jdn) {
        double T = (jdn - 2451545.0d) / 36525.0d;
        double T2 = T * T;
        double dr = PI / 180.0d;
        double M = 35999.0503d * T + 357.5291d - 1.559E-4d * T2 - 4.8E-7d * T * T2;
        double L0 = 36000.76983d * T + 280.46645d + 3.032E-4d * T2;
        double DL = (1.9146d - 0.004817d * T - 1.4E-5d * T2) * Math.sin(dr * M)
                + (0.019993d - 1.01E-4d * T) * Math.sin(dr * 2.0d * M) + Math.sin(3.0d * dr * M) * 2.9E-4d;
        double L = (L0 + DL) * dr;
        return L - ((PI * 2.0d) * INT(L / (PI * 2.0d)));
    }

    /**
     * Base 1996 has CAN index 2, CHI index 0. 2024 gives distance 28, indexes 0 and 4, "Giáp
     * Thìn"; 1990 gives 6 and 6, "Canh Ngọ".
     */
    public static String yearLunar(int yy) {
        int indexCan = 2;
        int indexChi = 0;
        int distance = Math.abs(1996 - yy);
        if (yy < 1996) {
            indexCan = ((2 - (distance % 10)) + 10) % 10;
            indexChi = ((0 - (distance % 12)) + 12) % 12;
        } else if (yy > 1996) {
            indexCan = (2 + (distance % 10)) % 10;
            indexChi = (0 + (distance % 12)) % 12;
        }
        return CAN[indexCan] + " " + CHI[indexChi];
    }


    //tính chi của ngày
    public static String getChiDayLunar(int solarDay, int solarMonth, int solarYear) {
        int[] lunar = processDayLunar(solarDay, solarMonth, solarYear);
        return CHI[lunar[1]];
    }

    // lấy số ngày từ mốc này đến mốc kia
    public static int getDayBetweenDateCoAm(int solarDay, int solarMonth, int solarYear) {
        // UTC has no daylight saving, so whole days stay whole multiples of 24 hours.
        Calendar day1 = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        day1.set(solarYear,solarMonth -1,solarDay,0,0,0);

        //mốc tính: ngày 1996-03-01 (can Đinh, chi Dậu)
        Calendar day2 = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        day2.set(1996,2,1,0,0,0);

        // Cutting each time to seconds drops the millisecond field that set() leaves from
        // creation.
        long seconds = (day1.getTimeInMillis() / 1000 - day2.getTimeInMillis() / 1000);//tổng số số giây
        // Both are UTC midnights, so this is whole days, negative before the reference.
        return (int)(seconds / (24 * 60 * 60));
    }

    // tinh ngay
    public static int[] processDayLunar(int solarDay, int solarMonth, int solarYear) {
        int distance = getDayBetweenDateCoAm(solarDay,solarMonth,solarYear);
        // Java's % keeps a negative sign, so +10 and +12 lift it: distance -1 gives 2 and 8,
        // distance 1 gives 4 and 10.
        int indexCan = 3;
        int indexChi = 9;
        if (distance < 0) {
            indexCan = ((3 + (distance % 10)) + 10) % 10;
            indexChi = ((9 + (distance % 12)) + 12) % 12;
        } else if (distance > 0) {
            indexCan = (3 + (distance % 10)) % 10;
            indexChi = (9 + (distance % 12)) % 12;
        }
        return new int[]{indexCan, indexChi};
    }
}
