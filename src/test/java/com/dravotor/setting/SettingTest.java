package com.dravotor.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	@Test
	public void savedSettingIsLoadedAgain() {
		Context context = RuntimeEnvironment.getApplication();
		Setting setting = new Setting();
		setting.setCacheMode(Setting.CACHE_MODE_DONT_SAVE);
		setting.setImageSetting(Setting.SIZE_SMALL);
		setting.setUpdaterOn(false);
		setting.save(context);

		Setting loaded = Setting.load(context);
		assertEquals(Setting.CACHE_MODE_DONT_SAVE, loaded.getCacheMode());
		assertEquals(Setting.SIZE_SMALL, loaded.getImageSetting());
		assertFalse(loaded.isUpdaterOn());
	}
}
