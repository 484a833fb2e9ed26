/*
 * Plain JUnit tests of the weather part classes, each filled from JSON through reflectJson and
 * then checked. They cover wind and gusts, precipitation, visibility and the sky-based estimate,
 * interpolation, feels-like temperature, the overcast rules, the description round trip and wind
 * direction text. smart() builds a SmartVisibility bound to a sky parsed from JSON, so visibility
 * can be derived from cloud, rain or mist when no report is given.
 */
package yo.lib.model.weather.part;

import static org.junit.Assert.*;

import kotlinx.serialization.json.JsonObject;
import org.junit.Test;

import app.data.entity.FloatEntity;
import rs.lib.mp.json.JsonHelper;
import yo.lib.model.weather.WeatherUtil;

public class WeatherPartsTest {
    static JsonObject json(String text) {
        return JsonHelper.parseObject(text);
    }

    static SmartVisibility smart(String skyJson) {
        WeatherSky sky = new WeatherSky();
        // The sky is parsed first and then attached, so validate on the result sees these sky
        // values.
        sky.reflectJson(json(skyJson));
        SmartVisibility v = new SmartVisibility();
        v.setSky(sky);
        return v;
    }

    @Test
    public void calmWindSpeedIsZero() {
        WindSpeed s = new WindSpeed();
        // calm true wins over the given value of 4, so the speed reads 0.
        s.reflectJson(json("{\"value\":\"4\",\"calm\":true}"));
        assertTrue(s.calm);
        assertEquals(0f, s.getValue(), 0f);
    }

    @Test
    public void gustsReadFromShortFormAndClearedWhenMissing() {
        Wind w = new Wind();
        // The gusts use the short form, a bare number under speed, rather than a value object.
        w.reflectJson(json("{\"speed\":{\"value\":\"3\"},\"gusts\":{\"speed\":7}}"));
        assertEquals(7f, w.gustsSpeed.getValue(), 0f);
        assertNull(w.gustsSpeed.error);
        // Reflecting again without gusts clears the earlier 7 instead of keeping it.
        w.reflectJson(json("{\"speed\":{\"value\":\"3\"}}"));
        assertFalse(w.gustsSpeed.isProvided());
    }

    @Test
    public void precipitationModeDecidesHave() {
        Precipitation p = new Precipitation();
        // Mode "no" means no precipitation, while "hail" counts as some.
        p.reflectJson(json("{\"mode\":\"no\"}"));
        assertFalse(p.have());
        p.reflectJson(json("{\"mode\":\"hail\"}"));
        assertTrue(p.have());
        assertTrue(p.isPrecipitation());
    }

    @Test
    public void precipitationSetContentKeepsValuesTheOtherLacks() {
        Precipitation p = new Precipitation();
        p.reflectJson(json("{\"mode\":\"rain\",\"intensity\":\"heavy\",\"probability\":0.8}"));
        Precipitation q = new Precipitation();
        q.reflectJson(json("{\"mode\":\"snow\"}"));
        // q's mode replaces p's, but p keeps the intensity and probability that q does not carry.
        p.setContent(q);
        assertEquals("snow", p.mode);
        assertEquals("heavy", p.intensity);
        assertEquals(0.8f, p.probability, 1e-6f);
    }

    @Test
    public void visibilityReadsUnlimitedOrMeters() {
        Visibility v = new Visibility();
        v.reflectJson(json("{\"value\":\"unlimited\"}"));
        // "unlimited" resolves to a distance of 50000.
        assertEquals(50000f, v.resolveDistance(), 0f);
        v.reflectJson(json("{\"value\":\"1500\"}"));
        assertFalse(v.isUnlimited());
        assertEquals(1500f, v.resolveDistance(), 0f);
        // A value that is neither "unlimited" nor a number leaves visibility not provided.
        v.reflectJson(json("{\"value\":\"far\"}"));
        assertFalse(v.isProvided());
    }

    @Test
    public void smartVisibilityEstimatesFromSkyWithoutReport() {
        SmartVisibility v = smart("{\"precipitation\":{\"mode\":\"rain\",\"intensity\":\"light\"}}");
        // With no raw report, validate derives the distance from the sky: light rain gives 8000,
        // fog gives 500, and clear gives unlimited.
        v.validate();
        assertEquals(8000f, v.getDistance(), 0f);
        v = smart("{\"mist\":{\"type\":\"fog\"}}");
        v.validate();
        assertEquals(500f, v.getDistance(), 0f);
        v = smart("{\"clouds\":{\"value\":\"clear\"}}");
        v.validate();
        assertTrue(v.isUnlimited());
    }

    @Test
    public void reportedVisibilityIsCappedUnderMostlyCloudySky() {
        SmartVisibility v = smart("{\"clouds\":{\"value\":\"mostlyCloudy\"}}");
        // A reported 9000 comes out as 4500 under a mostly cloudy sky.
        v.raw.reflectJson(json("{\"value\":\"9000\"}"));
        v.validate();
        assertEquals(4500f, v.getDistance(), 0f);
    }

    @Test
    public void interpolatedVisibilityCountsUnlimitedAs50000() {
        SmartVisibility a = smart("{}");
        SmartVisibility b = smart("{}");
        a.setDistance(1000);
        b.setDistance(3000);
        // 1000 + (3000 - 1000) * 0.25 = 1500.
        a.interpolate(b, 0.25f);
        assertEquals(1500f, a.getDistance(), 0f);
        b.setUnlimited(true);
        // a is now 1500 and unlimited counts as 50000: 1500 + (50000 - 1500) * 0.5 = 25750.
        a.interpolate(b, 0.5f);
        assertEquals(25750f, a.getDistance(), 0f);
    }

    @Test
    public void feelsLikePicksFormulaByTemperature() {
        FloatEntity t = new FloatEntity();
        FloatEntity h = new FloatEntity();
        Wind w = new Wind();
        // f holds the three objects themselves, so later setValue calls on them show up at the
        // next validate.
        FeelsLikeTemperature f = new FeelsLikeTemperature(t, h, w);
        t.setValue(0);
        w.speed.setValue(5);
        // At 0 degrees with a wind of 5, the result drops below zero.
        f.validate();
        assertTrue(f.getValue() < 0);
        t.setValue(15);
        // At 15 degrees the temperature passes through unchanged.
        f.validate();
        assertEquals(15f, f.getValue(), 0f);
        t.setValue(30);
        h.setValue(0.7f);
        // At 30 degrees with humidity 0.7, the result rises above 30.
        f.validate();
        assertTrue(f.getValue() > 30);
        // A custom value overrides the computed one.
        f.getCustomValue().setValue(7);
        f.validate();
        assertEquals(7f, f.getValue(), 0f);
    }

    @Test
    public void feelsLikeStaysNotProvidedWhenWindIsMissing() {
        FloatEntity t = new FloatEntity();
        FeelsLikeTemperature f = new FeelsLikeTemperature(t, new FloatEntity(), new Wind());
        t.setValue(5);
        // The wind speed was never set, so the error is "notProvided" and the value is NaN.
        f.validate();
        assertEquals("notProvided", f.error);
        assertTrue(Float.isNaN(f.getValue()));
    }

    @Test
    public void thunderstormMakesSkyOvercast() {
        WeatherSky s = new WeatherSky();
        // The thunderstorm entry makes the sky overcast even though the clouds say clear.
        s.reflectJson(json("{\"clouds\":{\"value\":\"clear\"},\"thunderstorm\":{}}"));
        assertTrue(s.isOvercast());
    }

    @Test
    public void overcastPhaseFollowsCloudTransition() {
        WeatherSky s = new WeatherSky();
        s.clouds.setValue("overcast");
        s.cloudsNext.setValue("clear");
        // Moving from overcast to clear at phase 0.3 gives an overcast phase of 1 - 0.3 = 0.7; in
        // the reverse direction it stays 0.3.
        s.setCloudsTransitionPhase(0.3f);
        assertEquals(0.7f, s.getOvercastTransitionPhase(), 1e-6f);
        s.clouds.setValue("clear");
        s.cloudsNext.setValue("overcast");
        assertEquals(0.3f, s.getOvercastTransitionPhase(), 1e-6f);
    }

    @Test
    public void skyDescriptionKeepsNoTranslateThroughJson() {
        SkyDescription d = new SkyDescription();
        d.reflectJson(json("{\"value\":\"Fog\",\"no_translate\":\"true\"}"));
        SkyDescription e = new SkyDescription();
        // Written out with toJsonObject and read back, the no-translate flag must survive.
        e.reflectJson(d.toJsonObject());
        assertTrue(e.getNoTranslate());
        assertEquals("Fog", e.getValue());
    }

    @Test
    public void eightPointWindTextCoversTheSectorCentredOnEachBearing() {
        // Each bearing lies within 22.5° of its point's centre: 20 near N at 0, 60 near NE at 45,
        // 150 near SE at 135, 195 near S at 180, 240 near SW at 225, 330 near NW at 315.
        float[] bearings = {20, 60, 150, 195, 240, 330};
        String[] texts = {"N", "NE", "SE", "S", "SW", "NW"};
        for (int i = 0; i < bearings.length; i++) {
            assertEquals(bearings[i] + "°", texts[i], WeatherUtil.formatWindDirection(bearings[i], true, false));
        }
        // With the last argument true, 20° reads NNE, whose centre is 22.5°.
        assertEquals("NNE", WeatherUtil.formatWindDirection(20, true, true));
    }
}
