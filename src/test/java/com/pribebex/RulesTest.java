/*
 * Pins pure rule functions with plain JUnit and no Android runtime: error-to-category mapping for
 * status text, keyword matching for news sounds, argument checks in the weather client, and
 * settlement search over an in-memory list of places. Each test feeds fixed inputs and checks only
 * the returned value, so a failure points at the one rule that changed.
 */
package com.pribebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pribebex.weather.WeatherApiClient;

import org.junit.Test;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;

public class RulesTest {
    @Test
    public void statusTextCategoriesTakeTheFirstMatchInOrder() {
        // The category comes from both the exception type and its message: a 401 anywhere in the
        // text gives AUTH even with other words around it.
        assertEquals("AUTH", UiStatusText.category(new IllegalStateException("HTTP 401 token missing")));
        assertEquals("DENIED", UiStatusText.category(new IllegalStateException("HTTP 403")));
        assertEquals("NETWORK", UiStatusText.category(new SocketTimeoutException()));
        // The same "HTTP 404" text splits by type: an IOException counts as NETWORK, while an
        // IllegalStateException falls through to OTHER.
        assertEquals("NETWORK", UiStatusText.category(new IOException("HTTP 404")));
        assertEquals("OTHER", UiStatusText.category(new IllegalStateException("HTTP 404")));
        // A null message still yields the generic "try refreshing" text rather than null or an
        // empty string.
        assertEquals("Не вдалося отримати дані. Спробуйте оновити.", UiStatusText.display((String) null));
    }

    @Test
    public void keywordMatchingUsesTokensPrefixesAndOneEdit() {
        // A one-letter ending change (Ракети against ракета) must still match, so inflected forms
        // in news text trigger the keyword.
        assertTrue(NewsSoundController.keywordMatches("Ракети над містом", "ракета"));
        assertTrue(NewsSoundController.keywordMatches("Увага: шахед!", "шахед"));
        // One extra trailing letter (шахеди against шахед) must not match; together with the line
        // above, this bounds how loose the fuzzy match may be.
        assertFalse(NewsSoundController.keywordMatches("Увага: шахеди!", "шахед"));
        assertTrue(NewsSoundController.keywordMatches("над Нікопролем", "нікополь"));
        // A two-word keyword does not match when the text uses another word form (колони, not
        // колона).
        assertFalse(NewsSoundController.keywordMatches("рух колони техніки", "колона техніки"));
        // A whitespace-only keyword never matches, even against a non-empty text.
        assertFalse(NewsSoundController.keywordMatches("бпла", " "));
    }

    @Test
    public void weatherClientRejectsBadCoordinatesAndModelsBeforeAnyRequest() {
        // Each case throws IllegalArgumentException from the arguments alone: latitude beyond 90,
        // NaN, and a model name carrying query characters.
        assertThrows(IllegalArgumentException.class, () -> WeatherApiClient.fetch(91, 30, "gfs"));
        assertThrows(IllegalArgumentException.class, () -> WeatherApiClient.fetch(Double.NaN, 30, "gfs"));
        assertThrows(IllegalArgumentException.class, () -> WeatherApiClient.fetch(47, 33, "gfs&x=1"));
    }

    @Test
    public void catalogSearchMatchesAnyFieldInOrderUpToTheLimit() {
        List<PribebexGeoCatalog.Place> places = Arrays.asList(
                new PribebexGeoCatalog.Place("UA1", "Марганець", "Дніпропетровська", "Нікопольський", "Марганецька", 47.6, 34.6, 4, true),
                new PribebexGeoCatalog.Place("UA2", "Нікополь", "Дніпропетровська", "Нікопольський", "Нікопольська", 47.5, 34.4, 5, true),
                new PribebexGeoCatalog.Place("UA3", "Велика Знам’янка", "Запорізька", "Василівський", "Великознам'янська", 47.4, 34.2, 2, true));
        // The query is trimmed and case-folded, and any field may match: Нікополь matches by name
        // and Марганець by its district field.
        assertEquals(2, PribebexGeoCatalog.find(places, " НІКОП ", 10).size());
        // Results keep list order, so with limit 1 the first place in the list wins even though it
        // matched only by district.
        assertEquals("Марганець", PribebexGeoCatalog.find(places, "нікоп", 1).get(0).name);
        // The query's straight apostrophe still finds a name spelled with ’, so both apostrophe
        // forms must compare alike.
        assertEquals("UA3", PribebexGeoCatalog.find(places, "знам'янка", 10).get(0).code);
        // A blank query returns nothing rather than every place.
        assertEquals(0, PribebexGeoCatalog.find(places, "   ", 10).size());
    }
}
