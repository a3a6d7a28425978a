/*
 * Shows a list of category labels for one content type and, when a label is tapped, opens
 * WebNativeActivity with the content type, the chosen category and the page name as extras.
 * onCreate first fills the two string fields through loadMembersFromBundle and falls back to "All"
 * when no type was given. It then picks a label-to-enum map and copies the map's keys, in
 * insertion order, into the array that backs the list adapter. The click listener turns the tapped
 * position back into a label through that same array, then looks up the enum constant for that
 * label. The two string fields are the state that setup and the click handler share.
 */
package com.cyrilor.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class CategoriesActivity extends BaseActivity {

	/**
	 * Must hold the exact name of a ContentType constant, such as "MP3", because onCreate passes
	 * it to Enum.valueOf.
	 */
	private String _contentType;
	/**
	 * Never read here; it is only passed on to WebNativeActivity as it arrived, and it may be
	 * null.
	 */
	private String _pageName;
	private int areaId = -1;

	public void onCreate(Bundle bun) {
		super.onCreate(bun);

		setContentView(R.layout.categories);

		// This must run before the null check below, or the fields would still hold their defaults
		// when the type is resolved.
		loadMembersFromBundle(bun);

		ListView listCategories = (ListView) findViewById(R.id.listCategories);

		// Only a null or empty value falls back to "All". Any other string that is not a constant
		// name makes valueOf throw IllegalArgumentException.
		if (_contentType == null || "".equals(_contentType)) {
			_contentType = "All";
		}

		ContentType type = ContentType.valueOf(ContentType.class, _contentType);

		// For example, the type MP3 gives the title "MP3 Categories".
		setTitle(type.toString() + " Categories");

		LinkedHashMap<String, ?> cats;
		// Only Ringtone and MP3 have maps of their own. Every other type, including All, lists the
		// ringtone categories.
		switch (type) {
		case Ringtone:
			cats = getRingtoneCategories();
			break;
		case MP3:
			cats = getSongCategories();
			break;
		default:
			cats = getRingtoneCategories();
			break;
		}

		// Index i of this array holds the i-th key in the map's insertion order, and the click
		// handler relies on that match between list position and label.
		final String[] displayCategories = new String[cats.size()];
		int i = 0;
		Iterator<String> keys = cats.keySet().iterator();
		while (keys.hasNext()) {
			displayCategories[i] = keys.next();
			i++;
		}

		listCategories.setAdapter(new ArrayAdapter(this,	android.R.layout.simple_list_item_1, displayCategories));

		final LinkedHashMap<String, ?> map = cats;
		final CategoriesActivity activity = this;

		listCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parentView, View childView, int position, long id) {
				// Labels are the unique keys of the map, so each label finds the constant stored
				// under it. cat.toString() sends the constant name, so "Hip Hop / Rap" is sent as
				// "HipHop".
				Enum<?> cat = (Enum<?>) map.get(displayCategories[position]);
				Intent intent = new Intent(activity, WebNativeActivity.class);
				// This is the resolved type name, so it is "All" when none was supplied.
				intent.putExtra(Constants.BUNDLE_KEY_CONTENT_TYPE, _contentType);
				intent.putExtra(Constants.BUNDLE_KEY_CATEGORY, cat.toString());
				intent.putExtra(Constants.BUNDLE_KEY_WEB_PAGE_NAME, _pageName);
				startActivity(intent);
			}
		});
	}

	/**
	 * Intent extras take precedence, and the saved-state bundle is used only when the intent
	 * carries none. If a key is missing, getString leaves that field null.
	 */
	private void loadMembersFromBundle(Bundle bun) {
		Bundle bunReal = getIntent().getExtras();
		if (bunReal != null) {
			bun = bunReal;
		}
		// Started without extras and without saved state: keep the defaults
		if (bun == null) {
			return;
		}

		_contentType = bun.getString(Constants.BUNDLE_KEY_CONTENT_TYPE);
		_pageName = bun.getString(Constants.BUNDLE_KEY_WEB_PAGE_NAME);
	}

	/**
	 * Builds the list of song categories. The hand-labelled entries come first, in a fixed order,
	 * and every remaining constant follows under its own name, in declaration order. For example,
	 * Blues has no custom label, so it is added as "Blues" after "New Age".
	 */
	private LinkedHashMap<String, SongCategory> getSongCategories() {
		LinkedHashMap<String, SongCategory> categories = new LinkedHashMap<String, SongCategory>();
		categories.put("All Genres", SongCategory.All);
		categories.put(SongCategory.Rock.toString(), SongCategory.Rock);
		categories.put(SongCategory.Pop.toString(), SongCategory.Pop);
		categories.put("Hip Hop / Rap", SongCategory.HipHop);
		categories.put("Electronica/Dance", SongCategory.Dance);
		categories.put("R&B", SongCategory.RandB);
		categories.put("Alternative & Punk", SongCategory.Punk);
		categories.put(SongCategory.Country.toString(), SongCategory.Country);
		categories.put("Christian and Gospel", SongCategory.Christian);
		categories.put("New Age", SongCategory.NewAge);
		int i = 0;
		for (SongCategory cat : SongCategory.values()) {
			// The check is on values, not keys, so a constant that already has a custom label is
			// not added a second time under its enum name.
			if (!categories.containsValue(cat)) {
				categories.put(cat.toString(), cat);
			}
			i++;
		}
		return categories;
	}

	/**
	 * Works the same way as getSongCategories. NameTones, for example, is appended as "NameTones"
	 * after the eight hand-labelled entries.
	 */
	private LinkedHashMap<String, RingtoneCategory> getRingtoneCategories() {
		LinkedHashMap<String, RingtoneCategory> categories = new LinkedHashMap<String, RingtoneCategory>();
		categories.put("All Genres", RingtoneCategory.All);
		categories.put(RingtoneCategory.Rock.toString(), RingtoneCategory.Rock);
		categories.put(RingtoneCategory.Pop.toString(), RingtoneCategory.Pop);
		categories.put("Hip Hop / Rap", RingtoneCategory.HipHop);
		categories.put("Electronica/Dance", RingtoneCategory.Dance);
		categories.put("R&B", RingtoneCategory.RandB);
		categories.put(RingtoneCategory.Country.toString(), RingtoneCategory.Country);
		categories.put("Christian and Gospel", RingtoneCategory.Christian);
		int i = 0;
		for (RingtoneCategory cat : RingtoneCategory.values()) {
			if (!categories.containsValue(cat)) {
				categories.put(cat.toString(), cat);
			}
			i++;
		}
		return categories;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * The constant names are the strings that callers must pass under BUNDLE_KEY_CONTENT_TYPE.
	 */
	public enum ContentType {
		All, Ringtone, Wallpaper, Video, MP3, Screensaver, Game, App
	}

	public enum SongCategory {
		All, Blues, Easy, Rock, World, Metal, Pop, Classical,
		NewAge, HipHop, Christian, Reggae, Dance, Comedy, Soundtrack, RandB,
		Holiday, Books, Country, Punk, Childrens, Jazz, Folk, Latin, Other
	}

	public enum RingtoneCategory {
		All, NameTones, Rock, Pop, HipHop, Dance, RandB, Country,
		Jazz, Latin, Blues, World, Classical, Christian, Holiday, Sports,
		Comedy, Political, Nature, SoundEffects, Alerts, AreaCodes, Other
	}
}
