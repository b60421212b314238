/*
 * Drives the game from a saved record through continue to the ending, then checks the generated
 * partner profile field by field. The name is checked against name text tables, and the age
 * against a range. The zodiac is checked against a list, the star sign against the birthday, and
 * the phone number against a pattern. Finally it pages back to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// After the last mission: the ending texts, a partner's profile, then the title.
public class EndingTest extends GameDriver {
  /**
   * Twelve names of three characters each, in the same order as SIGN_START. Sign i is
   * substring(i*3, i*3+3).
   */
  static final String SIGNS = "白羊座金牛座双子座巨蟹座狮子座处女座天秤座天蝎座射手座摩羯座水瓶座双鱼座";
  // the first day of each sign from Aries, as month * 100 + day
  static final int[] SIGN_START = { 320, 420, 521, 622, 723, 823, 923, 1024, 1123, 1222, 120, 219 };

  @Test
  public void lastMissionLeadsToEndingProfileAndTitle() throws Exception {
    start();
    // Writes the save record before the title is reached, so the menu opens with continue
    // available and the cursor on it.
    Assets.writeRecord("RMS_SMDYSH", new byte[] { 3, 1 });
    until("gameState", 3);
    press(FIRE);
    until("gameState", 4);
    assertEquals("continue", 0, get("menuCursorIndex"));
    press(FIRE);
    until("gameState", 6);
    // The keys *#1379#, then FIRE, must bring the game straight to state 8.
    press(STAR, POUND, 49, 51, 55, 57, POUND);
    press(FIRE);
    until("gameState", 8);
    assertEquals("ending texts", 3, get("subState"));
    press(SOFT_LEFT, SOFT_LEFT, SOFT_LEFT);
    assertEquals("profile", 6, get("subState"));

    TextRecord p = (TextRecord) field(GameScreen.class, "profile").get(null);
    String family = "";
    // Text entries 67 to 81 are the pool for the first character and entries 82 to 100 the pool
    // for the rest.
    for (int i = 67; i <= 81; i++) {
      family += Assets.getText(i);
    }
    String given = "";
    for (int i = 82; i <= 100; i++) {
      given += Assets.getText(i);
    }
    assertTrue(p.name, family.indexOf(p.name.charAt(0)) >= 0 && p.name.length() >= 2 && p.name.length() <= 3);
    for (int i = 1; i < p.name.length(); i++) {
      assertTrue(p.name, given.indexOf(p.name.charAt(i)) >= 0);
    }
    int age = Integer.parseInt(p.age);
    assertTrue(p.age, age >= 17 && age <= 25);
    assertTrue(p.zodiac, "鼠牛虎兔龙蛇马羊猴鸡狗猪".indexOf(p.zodiac) >= 0);
    String[] md = p.birthday.split("\\.");
    // "3.21" becomes 321.
    int date = Integer.parseInt(md[0]) * 100 + Integer.parseInt(md[1]);
    int sign = 0;
    for (int i = 0; i < 12; i++) {
      int end = SIGN_START[(i + 1) % 12];
      // The range for sign 9 wraps the year end, since 1222 > 120, so the test uses or. For
      // example, 105 matches there because 105 < 120.
      if (SIGN_START[i] <= end ? date >= SIGN_START[i] && date < end : date >= SIGN_START[i] || date < end) {
        sign = i;
      }
    }
    assertEquals(p.birthday, SIGNS.substring(sign * 3, sign * 3 + 3), p.starSign);
    // One of seven three-digit prefixes plus eight digits, eleven digits in all.
    assertTrue(p.phone, p.phone.matches("(138|158|139|133|187|151|152)\\d{8}"));

    press(SOFT_LEFT);
    assertEquals(7, get("subState"));
    press(SOFT_LEFT);
    until("gameState", 3);
  }
}
