/*
 * Formats a recipe step for display. It splits it into paragraphs after Chinese full stops and
 * semicolons, then bolds ingredient names and their variants, numeric quantities with units, and
 * heat or timing words, all matched by one regex.
 */
package com.norrito.app.ui;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.norrito.app.data.Recipe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class InstructionText {
    private InstructionText() { }

    /** Breaks a step into paragraphs after each sentence and bolds ingredient names, quantities and heat terms. */
    static CharSequence format(Recipe recipe, String raw) {
        // "切块。 下锅" becomes "切块。\n\n下锅"; a mark at the very end gets no break because nothing
        // non-space follows it.
        String step = raw.trim().replaceAll("([。；])\\s*(?=\\S)", "$1\n\n");
        SpannableString text = new SpannableString(step);
        List<String> terms = new ArrayList<>();
        for (Recipe.Ingredient ingredient : recipe.ingredients()) {
            String name = ingredient.name();
            if (name.isEmpty()) continue;
            terms.add(name);
            // Only one leading state character is dropped, and the stem is kept only if it has at
            // least two characters: 猪肉末 adds 肉末, but 生姜 does not add 姜.
            String withoutState = name.replaceFirst("^[鲜干生熟猪老]", "");
            if (withoutState.length() >= 2 && !withoutState.equals(name)) terms.add(withoutState);
            if (name.equals("小葱")) terms.add("葱花");
            if (name.equals("大蒜")) terms.add("蒜末");
            if (name.equals("生姜")) terms.add("姜片");
        }
        // Longest names first so the alternation prefers the fullest match.
        terms.sort(Comparator.comparingInt(String::length).reversed());
        // Quoting after the sort keeps the length order by the raw names and makes regex
        // metacharacters match literally.
        terms.replaceAll(Pattern::quote);
        // Matches forms such as "1.5千克", "3-5 分钟" and "180°C"; the lookbehind stops a match from
        // starting inside a longer number.
        terms.add("(?<![0-9])\\d+(?:\\.\\d+)?(?:\\s*[–~-]\\s*\\d+)?\\s*(?:千克|毫升|分钟|毫米|厘米|°\\s*C|克|秒|倍)");
        terms.add("中小火|中大火|大火|小火|中火|关火|离火|煮开|静置|预热");
        // The two fixed patterns keep the regex non-empty even when there are no ingredients.
        // Matches never overlap, because find() resumes after each one.
        Matcher match = Pattern.compile(String.join("|", terms)).matcher(step);
        while (match.find()) {
            text.setSpan(new StyleSpan(Typeface.BOLD), match.start(), match.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
