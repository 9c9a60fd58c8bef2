package de.zalreno.android.tommy.text.output;

/**
 * Builds one output of a list of fonts, setFont() being called for each font style.
 *
 * @param <T> the type of the output.
 */
public interface FontListOutputBuilder<T> extends FontOutputBuilder<T> {
}
