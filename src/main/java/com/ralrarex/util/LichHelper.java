/*
 * Answers day questions for a lunar month from fixed tables: the month picks a row of four chi
 * names in hoangDaoDays or hacDaoDays, and a day's chi name is matched against it. isHacDao checks
 * isHoangDao first, so the hoangDao list wins when a name is in both. zodiacTime maps a day's chi
 * name to a fixed list of hours.
 */
package com.ralrarex.util;

public class LichHelper {
    /**
     * Row index is lunar month minus one; rows 6 to 11 repeat rows 0 to 5, so months 1 and 7 share
     * a list.
     */
    static String[][] hoangDaoDays = {
            {"Tý", "Sửu", "Tỵ", "Mùi"},
            {"Dần", "Mão", "Mùi", "Dậu"},
            {"Thìn", "Tỵ", "Dậu", "Hợi"},
            {"Ngọ", "Mùi", "Sửu", "Dậu"},
            {"Thân", "Dậu", "Sửu", "Mão"},
            {"Tuất", "Hợi", "Mão", "Tỵ"},
            {"Tý", "Sửu", "Tỵ", "Mùi"},
            {"Dần", "Mão", "Mùi", "Dậu"},
            {"Thìn", "Tỵ", "Dậu", "Hợi"},
            {"Ngọ", "Mùi", "Sửu", "Dậu"},
            {"Thân", "Dậu", "Sửu", "Mão"},
            {"Tuất", "Hợi", "Mão", "Tỵ"}
    };
    /**
     * Same shape as hoangDaoDays, but rows 2 and 3 share a name with it (Hợi and Dậu), so months
     * 3, 4, 9 and 10 overlap.
     */
    static String[][] hacDaoDays = {
            {"Ngọ", "Mão", "Hợi", "Dậu"},
            {"Thân", "Tỵ", "Sửu", "Hợi"},
            {"Tuất", "Mùi", "Sửu", "Hợi"},
            {"Tý", "Dậu", "Tỵ", "Mão"},
            {"Dần", "Hợi", "Mùi", "Tỵ"},
            {"Thìn", "Sửu", "Dậu", "Mùi"},
            {"Ngọ", "Mão", "Hợi", "Dậu"},
            {"Thân", "Tỵ", "Sửu", "Hợi"},
            {"Tuất", "Mùi", "Sửu", "Hợi"},
            {"Tý", "Dậu", "Tỵ", "Mão"},
            {"Dần", "Hợi", "Mùi", "Tỵ"},
            {"Thìn", "Sửu", "Dậu", "Mùi"}
    };

    /**
     * thangAmLich must be 1 to 12 or the row lookup throws; e.g. ("sửu", 1) is true.
     */
    public static boolean isHoangDao(String chiDay, int thangAmLich) {
        String[] tmp = hoangDaoDays[thangAmLich - 1];
        for (String s : tmp) {
            if (s.equalsIgnoreCase(chiDay)) {
                return true;
            }
        }
        return false;
    }


    public static boolean isHacDao(String chiDay, int thangAmLich) {
        // Gives the hoangDao list priority: for month 3, "Hợi" is in both rows, so this returns
        // false.
        if (isHoangDao(chiDay, thangAmLich)) {
            return false;
        }
        String[] tmp = hacDaoDays[thangAmLich - 1];
        for (String s : tmp) {
            if (s.equalsIgnoreCase(chiDay)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The six conditions are disjoint, so at most one string is assigned; any other name returns
     * "".
     */
    public static String zodiacTime(String chiDay) {
        String result = "";
        if (chiDay.equalsIgnoreCase("dần") || chiDay.equalsIgnoreCase("thân")) {
            result = "Tý (23-1), Sửu (1-3), Thìn (7-9), Tỵ (9-11), Mùi (13-15), Tuất (19-21)";
        }
        if (chiDay.equalsIgnoreCase("mão") || chiDay.equalsIgnoreCase("dậu")) {
            result = "Tý (23-1), Dần (3-5), Mão (5-7), Ngọ (11-13), Mùi (13-15), Dậu (17-19)";
        }
        if (chiDay.equalsIgnoreCase("thìn") || chiDay.equalsIgnoreCase("tuất")) {
            result = "Dần (3-5), Thìn (7-9), Tỵ (9-11), Thân (15-17), Dậu (17-19), Hợi (21-23)";
        }
        if (chiDay.equalsIgnoreCase("tỵ") || chiDay.equalsIgnoreCase("hợi")) {
            result = "Sửu (1-3), Thìn (7-9), Ngọ (11-13), Mùi (13-15), Tuất (19-21), Hợi (21-23)";
        }
        if (chiDay.equalsIgnoreCase("tý") || chiDay.equalsIgnoreCase("ngọ")) {
            result = "Tý (23-1), Sửu (1-3), Mão (5-7), Ngọ (11-13), Thân (15-17), Dậu (17-19)";
        }
        if (chiDay.equalsIgnoreCase("sửu") || chiDay.equalsIgnoreCase("mùi")) {
            result = "Dần (3-5), Mão (5-7), Tỵ (9-11), Thân (15-17), Tuất (19-21), Hợi (21-23)";
        }
        return result;
    }

}
