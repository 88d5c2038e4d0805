/*
 * Checks which categories and subcategories CategoryConverter keeps under the builder flags the
 * app loader uses. The convert helper maps two switches, showing hidden content and lacking Play
 * Services, onto five filters, and the fixture holds a category or subcategory aimed at each rule.
 * The two tests compare the kept ids in order, and one checks that each kept subcategory points
 * back to its category.
 */
package com.obdaro.mlndata.content.warden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentStructureElement;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CategoryConverterTest {

    /**
     * Each entry targets a rule: old and dead are not live, empty has no subcategories, poll and
     * type 7 are kinds the converter drops, ios is for another device, and radar falls to the Play
     * Services flag.
     */
    private static final String STRUCTURE = "["
            + "{'id':'news','type':1,'subcategories':["
            + "  {'id':'local','type':'ARTICLE_STREAM'},"
            + "  {'id':'old','type':'ARTICLE_STREAM','live':false},"
            + "  {'id':'poll','type':'POLL'},"
            + "  {'id':'radar','type':'RADAR'},"
            + "  {'id':'ios','type':'VIDEO','devices':['ios']}]},"
            + "{'id':'dead','type':1,'live':false,'subcategories':[{'id':'wx','type':'WEATHER'}]},"
            + "{'id':'empty','type':1,'subcategories':[]},"
            + "{'id':'radar-only','type':2,'subcategories':[{'id':'radar2','type':'RADAR'}]},"
            + "{'id':'odd','type':7,'subcategories':[{'id':'wx2','type':'WEATHER'}]}]";

    /**
     * showHidden turns off both the dead and empty filters; the device and unknown filters stay on
     * in both tests.
     */
    private static List<Category> convert(boolean showHidden, boolean noPlayServices) {
        final List<Category> parsed = OkUtil.gson().fromJson(STRUCTURE.replace('\'', '"'),
                new TypeToken<List<Category>>() { }.getType());
        // Built as LoadAppDataUseCase builds it.
        return new CategoryConverter.Builder()
                .filterDead(!showHidden)
                .filterEmpty(!showHidden)
                .filterDeviceTypes("android")
                .filterUnknown(true)
                .filterUnsupportedRadar(noPlayServices)
                .build()
                .convert(parsed);
    }

    private static List<String> ids(List<? extends ContentStructureElement> elements) {
        final List<String> ids = new ArrayList<>();
        for (ContentStructureElement element : elements) {
            ids.add(element.getId());
        }
        return ids;
    }

    @Test
    public void dropsDeadEmptyUnknownOtherDevicesAndRadarWithoutPlayServices() {
        // Expected drops: old, poll, radar, ios, and the dead, empty and type-7 categories;
        // radar-only loses radar2 and is then dropped as empty, which needs empty filtering to see
        // radar filtering's result.
        final List<Category> categories = convert(false, true);

        // radar-only is empty once its radar is gone.
        assertEquals(Arrays.asList("news"), ids(categories));
        assertEquals(Arrays.asList("local"), ids(categories.get(0).getSubcategories()));
        // The converter sets each subcategory's parent to the same Category instance it returns.
        assertSame(categories.get(0), categories.get(0).getSubcategories().get(0).getParent());
    }

    @Test
    public void hiddenContentKeepsDeadAndEmptyButNeverUnknownOrOtherDevices() {
        final List<Category> categories = convert(true, false);

        // Dead and empty categories stay, radar-only keeps radar2 now that radar is allowed, and
        // the type-7 category is still dropped.
        assertEquals(Arrays.asList("news", "dead", "empty", "radar-only"), ids(categories));
        // poll and ios are still dropped with hidden content shown.
        assertEquals(Arrays.asList("local", "old", "radar"), ids(categories.get(0).getSubcategories()));
    }
}
