/*
 * Exercises the rules below the account screens directly: the static e-mail checks of both login
 * and register, which must agree on every input; the alias field's first input filter, fed chunks
 * as if typed; and the age shown after a birth date is picked.
 */
package com.selralia.woootrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.widget.EditText;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** The rules the account jobs rest on: the e-mail pattern, the alias filter, the age from a birth date. */
public class AccountRulesTest extends AccountScreens {

	@Test
	public void emailPatternOfLoginAndRegister() {
		for (String good : new String[] { "ana@example.com", "Ana.Lu-2_x@mail.example.ES" }) {
			assertTrue(good, EmailLoginActivity.isEmailValid(good));
			assertTrue(good, EmailRegisterActivity.isEmailValid(good));
		}
		// The bad addresses cover a missing domain dot, a trailing dot, an empty label and a digit
		// in the last label.
		for (String bad : new String[] { "", "ana@example", "ana.example.com", "ana@@example.com", "ana lu@example.com",
				"ana@example.com.", "ana@.com", "ana@example.c0m" }) {
			assertFalse(bad, EmailLoginActivity.isEmailValid(bad));
			assertFalse(bad, EmailRegisterActivity.isEmailValid(bad));
		}
	}

	@Test
	public void aliasTakesLettersSpacesDigitsAndSignsEachAsItsOwnKey() throws Exception {
		storeUser("alias" + tag, "alias" + tag + "@example.com", 2);
		ProfileEditActivity edit = start(ProfileEditActivity.class,
				new Intent(app, ProfileEditActivity.class).putExtra("from_profile", false));
		typeKeys(edit, R.id.profile_edit_et_alias, "Ana Lu_7-.");

		// A kept chunk comes back unchanged and a refused one as empty, so "2015" passes but
		// "ana7" and "__" do not.
		InputFilter filter = ((EditText) edit.findViewById(R.id.profile_edit_et_alias)).getFilters()[0];
		for (String chunk : new String[] { "Ana Lu", "2015", "_", "-", "." }) {
			assertEquals(chunk, filter.filter(chunk, 0, chunk.length(), new SpannableStringBuilder(), 0, 0).toString());
		}
		for (String chunk : new String[] { "ana7", "@", "ñ", "__", "a.b", "#" }) {
			assertEquals(chunk, "", filter.filter(chunk, 0, chunk.length(), new SpannableStringBuilder(), 0, 0).toString());
		}
	}

	@Test
	public void ageFromBirthDateCountsOnlyBirthdaysReached() throws Exception {
		storeUser("age" + tag, "age" + tag + "@example.com", 2);
		LoginCompletedActivity complete = start(LoginCompletedActivity.class);
		Calendar today = Calendar.getInstance();
		// a birth year whose leap-ness differs from this year's, where day-of-year counts differ
		int years = 28;
		while (isLeap(today.get(Calendar.YEAR) - years) == isLeap(today.get(Calendar.YEAR))) years++;
		// Each pair is a day offset from the birthday and the age expected; for example, with
		// years 28 and offset 1 the birthday is tomorrow, so 27 is shown.
		int[][] cases = { { 0, years }, { 1, years - 1 }, { -1, years }, { 40, years - 1 }, { -40, years } };
		for (int[] c : cases) {
			Calendar birth = Calendar.getInstance();
			birth.add(Calendar.YEAR, -years);
			birth.add(Calendar.DAY_OF_MONTH, c[0]);
			click(complete, R.id.user_logged_et_age);
			Passports.pickDate(birth.getTime());
			assertEquals("born " + birth.getTime(), String.valueOf(c[1]), textOf(complete, R.id.user_logged_et_age));
		}
	}

	private static boolean isLeap(int year) {
		// `isLeapYear` is an instance method, so a calendar is built for the call.
		return new GregorianCalendar().isLeapYear(year);
	}
}
