package hu.pridatra.webdp.api.univ;

import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Helper class to univtrsal string, and list operations.
 */
public final class UniversalLanguageHelper {

	private UniversalLanguageHelper() {

	}

	/**
	 * Support the sorting of a list, if the list's element js a Business Entity with attribute type of universal.
	 *
	 * @param list        list
	 * @param univFieldName The name of the attribute.
	 * @param language    Current language.
	 */
	public static <T> void listSort(List<T> list, final String univFieldName, final String language, final UniversalLanguageManager univManager) {
		// This no-op return comes before the asserts, so language and univManager may be null when
		// there is nothing to sort.
		if (list == null || list.isEmpty() || StringUtils.isEmpty(univFieldName)) {
			return;
		}

		Assert.notNull(language, "language must be not null!");
		Assert.notNull(univManager, "univManager must be not null!");

		// Sorts in place. Each comparison finds the getter by reflection as "get" plus the
		// capitalised field name, so "name" calls getName. That getter must be public, take no
		// arguments and return a String.
		Collections.sort(list, new Comparator<T>() {
			@Override
			public int compare(T object1, T object2) {
				try {
					Method getUnivMethod1 = object1.getClass().getMethod("get" + StringUtils.firstLetterUpper(univFieldName));
					Method getUnivMethod2 = object2.getClass().getMethod("get" + StringUtils.firstLetterUpper(univFieldName));
					String univCode1 = (String) getUnivMethod1.invoke(object1);
					String univCode2 = (String) getUnivMethod2.invoke(object2);
					// Order follows the translated text in the given language, compared by a
					// default-locale Collator, not the universal codes.
					String univValeObject1 = univManager.getValue(univCode1, language);
					String univValeObject2 = univManager.getValue(univCode2, language);

					Collator collator = Collator.getInstance(Locale.getDefault());
					return collator.compare(univValeObject1, univValeObject2);
				} catch (NoSuchMethodException ex) {
					// Any reflection failure is wrapped in BaseException and aborts the whole
					// sort.
					throw new BaseException(ex);
				} catch (IllegalArgumentException e) {
					throw new BaseException(e);
				} catch (IllegalAccessException e) {
					throw new BaseException(e);
				} catch (InvocationTargetException e) {
					throw new BaseException(e);
				}
			}
		});
	}
}
