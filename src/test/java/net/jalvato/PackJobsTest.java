/*
 * Tests how the loader imports puzzle packs installed as separate apps, using Robolectric's shadow
 * package manager to add and remove fake pack packages between launches. install registers a
 * package whose meta-data names the pack, its version and an XML resource. It also adds a launcher
 * activity with a VIEW filter for the pack MIME type and serves the XML through PackResources.
 * Each restart closes the host and launches a new one, which is when the tests expect packs to be
 * scanned. Versions and per-category counts are then read straight from PuzzleSqlHelper.
 */
package net.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.StringReader;
import java.util.Map;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;

import net.jalvato.puzzlepack.PuzzlePack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;

/** Puzzle packs: separate apps that the loader imports, and the packs' launcher. */
@RunWith(RobolectricTestRunner.class)
public class PackJobsTest {
	static final String NOTE = "Copyright 2014, puzzlesite.example, John Sample, all rights reserved.";
	/**
	 * Resource id stored under the "puzzlePack" meta-data key; PackResources ignores the id it is
	 * asked for, so this value always reaches the one XML.
	 */
	static final int PACK_XML = 0x7f050042;
	Host host = new Host();

	@After
	public void leave() {
		host.close();
	}

	/** A pack's own resources: the one XML that its meta-data names. */
	static class PackResources extends Resources {
		final String xml;

		PackResources(String p_xml) {
			super(RuntimeEnvironment.getApplication().getAssets(), null, null);
			xml = p_xml;
		}

		@Override
		public XmlResourceParser getXml(int p_id) {
			// Each call makes a new pull parser over the stored string, so repeated reads start
			// from the top.
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(new StringReader(xml));
				// XmlPullParser has no close method, so the proxy answers close with null itself
				// and forwards every other call to the parser.
				return (XmlResourceParser) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] { XmlResourceParser.class }, (proxy, method, args) ->
								method.getName().equals("close") ? null : method.invoke(parser, args));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Installs a pack app, as the store would, by the test's own call. */
	static void install(String p_package, String p_name, String p_version, Signature p_certificate) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = p_package;
		// versionCode stays 1; the pack version the tests change lives only in the meta-data
		// string.
		info.versionCode = 1;
		info.signatures = new Signature[] { p_certificate };
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = p_package;
		info.applicationInfo.enabled = true;
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString("puzzlePackName", p_name);
		info.applicationInfo.metaData.putString("puzzlePackVersion", p_version);
		info.applicationInfo.metaData.putString("copyrightNote", NOTE);
		info.applicationInfo.metaData.putInt("puzzlePack", PACK_XML);
		pm.installPackage(info);
		// The launcher is the PuzzlePack class under the pack's package, and its filter matches an
		// ACTION_VIEW intent for the pack MIME type.
		ComponentName launcher = new ComponentName(p_package, PuzzlePack.class.getName());
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			filter.addDataType(PuzzlePack.mimeType_puzzlePack);
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new IllegalStateException(e);
		}
		pm.addIntentFilterForActivity(launcher, filter);
		// One G puzzle in category Extras whose name carries the version, so v1 and v2 give
		// differently named puzzles.
		ShadowPackageManager.resources.put(p_package, new PackResources("<PuzzlePack name=\"" + p_name + "\" version=\"" + p_version
				+ "\" copyrightNote=\"" + NOTE + "\"><Puzzle type=\"G\" name=\"Extra " + p_version
				+ "\" category=\"Extras\" difficulty=\"2\" puzzleDef=\"1;1;1|3\"/></PuzzlePack>"));
	}

	static void uninstall(String p_package) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Both the launcher activity and the package are removed, leaving the pack neither
		// installed nor launchable.
		pm.removeActivity(new ComponentName(p_package, PuzzlePack.class.getName()));
		pm.removePackage(p_package);
	}

	/** The user starts the app again later. */
	void restart() {
		host.close();
		host = new Host();
		host.launch();
	}

	static Map<String, String> versions() {
		return PuzzleSqlHelper.getPuzzlePackVersions(RuntimeEnvironment.getApplication());
	}

	/**
	 * Reads up to 100 category counts and returns the count whose value equals p_category, or 0
	 * when that category is absent.
	 */
	static int visibleCount(String p_category) {
		PuzzleSqlHelper.PuzzleCount[] counts = PuzzleSqlHelper.fetchPuzzleCounts(RuntimeEnvironment.getApplication(), "category", 100);
		for (PuzzleSqlHelper.PuzzleCount count : counts) if (p_category.equals(count.value)) return count.count;
		return 0;
	}

	/**
	 * Traced: v1 records version "v1" with one visible Extras puzzle; after removal the version is
	 * gone and the count is 0; v2 records "v2" and the count is 1 again.
	 */
	@Test
	public void installedPacksAreImportedDisabledWhenGoneAndImportedAgainInANewVersion() {
		host.launch();
		install("net.jalvato.puzzlepack.extras", "extras", "v1", Host.CERTIFICATE);
		restart();
		assertEquals("v1", versions().get("extras"));
		assertEquals(1, visibleCount("Extras"));

		uninstall("net.jalvato.puzzlepack.extras");
		restart();
		assertNull(versions().get("extras"));
		assertEquals(0, visibleCount("Extras"));

		install("net.jalvato.puzzlepack.extras", "extras", "v2", Host.CERTIFICATE);
		restart();
		assertEquals("v2", versions().get("extras"));
		// the same puzzle again: it is shown again, not twice
		assertEquals(1, visibleCount("Extras"));
	}

	@Test
	public void aPackWithAnotherCertificateIsRefused() {
		host.launch();
		install("net.jalvato.puzzlepack.other", "other", "v1", new Signature("3082016a30820113a0030201ff"));
		restart();
		assertNull(versions().get("other"));
	}
}
