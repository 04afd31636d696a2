/*
 * Maps filter names to FilmFilterSettings config keys and copies preset fields into an
 * MMFilterCore frame context. findPreset resolves a name in three steps: a recipe id is kept as it
 * is, then group prefixes are checked, then a table of exact names and prefixes. A name that none
 * of these steps resolves gives null. applyPreset first lets the settings write their own values
 * into cfg, then overrides optionMode, maskType, frameSpacing and logoEnabled according to the
 * family of the preset key.
 */
package app.camera;

import com.mm.camera.filtercore.MMFilterCore;

import java.util.Collections;

public abstract class FilterPresets
{
	public static FilmFilterSettings findPreset(String name)
	{
		String configKey = null;
		String[] groups = new String[] {
			"ccd2008",
			"ghalfn",
			"ccd12",
			"ghalf",
			"grdn",
			"t3n",
			"u2n",
			"fxn",
			"g12n",
			"hf20",
			"m72",
			"grd",
			"u2",
			"t3",
			"fx"
		};
		if (name == null) return null;
		// A recipe id ("mm_camera_mclassic", "mm_video_cinem") is its own config key.
		if (name.startsWith("mm_camera_") || name.startsWith("mm_video_")) configKey = name;
		for (String value : groups)
		{
			String prefix = ConstantLookups.concatStrings("mm_", value);
			// A name must equal the prefix or continue it with "_", so a name continuing with
			// other letters does not match the shorter group. The first group that matches sets
			// the key.
			if (name.equals(prefix) || name.startsWith(prefix + "_"))
			{
				configKey = ConstantLookups.concatStrings("mm_camera_", value);
				break;
			}
		}
		// The fallback table runs only when neither a recipe id nor a group matched. The first
		// matching branch wins, so the order of the branches decides overlapping names.
		if (configKey == null)
		{
			if ("dclassic".equals(name)) configKey = "mm_camera_mclassic";
			else if (hasPrefix(name, "grf_")) configKey = "mm_camera_grtone";
			else if ("ct2f".equals(name)) configKey = "mm_camera_ct2";
			else if ("instc".equals(name)) configKey = "mm_camera_instant_c";
			else if ("instsq".equals(name)) configKey = "mm_camera_instant_mono";
			else if ("instcsq".equals(name)) configKey = "mm_camera_instant_sq";
			else if (hasPrefix(name, "dexp_")) configKey = "mm_camera_mexposure";
			else if (hasPrefix(name, "nt16_")) configKey = "mm_camera_n16";
			else if (hasPrefix(name, "sclassic_")) configKey = "mm_camera_mono_classic";
			else if ("original".equals(name)) configKey = "mm_camera_native";
			else if (hasPrefix(name, "dhalf_")) configKey = "mm_camera_mhalf";
			else if (hasPrefix(name, "d3d_")) configKey = "mm_camera_m3d";
			else if ("135ne".equals(name)) configKey = "mm_camera_135n";
			else if ("dfuns".equals(name)) configKey = "mm_camera_funshot";
			else if ("dslide".equals(name)) configKey = "mm_camera_mslide";
			else if (hasPrefix(name, "ir0")) configKey = "mm_camera_infra";
			else if ("classicu".equals(name)) configKey = "mm_camera_uclassic";
			else if ("dqs".equals(name)) configKey = "mm_camera_softq";
			else if ("hoga".equals(name)) configKey = "mm_camera_halo35";
			else if ("s67".equals(name) || hasPrefix(name, "s67_")) configKey = "mm_camera_m67";
			else if ("collage".equals(name)) configKey = "mm_camera_mosaic";
			else if (hasPrefix(name, "ccdr_")) configKey = "mm_camera_ccd_rush";
			else if ("cpm35".equals(name)) configKey = "mm_camera_c35";
			else if ("135sr".equals(name)) configKey = "mm_camera_135wide";
			else if ("grdr".equals(name)) configKey = "mm_camera_grstreet";
			else if ("puli".equals(name)) configKey = "mm_camera_portrait_light";
			else if (hasPrefix(name, "ofm_")) configKey = "mm_camera_oldfilm";
			else if ("kv88".equals(name)) configKey = "mm_camera_k88";
			else if ("fxn".equals(name) || "fxn2".equals(name)) configKey = "mm_camera_fx_nature";
			else if ("fqs".equals(name)) configKey = "mm_camera_fqstreet";
			else if (hasPrefix(name, "paf_")) configKey = "mm_camera_instant_air";
			else if ("kv80".equals(name) || hasPrefix(name, "kv80_")) configKey = "mm_camera_k80";
			else if ("vclassic".equals(name)) configKey = "mm_video_mmovie";
			else if ("instss".equals(name)) configKey = "mm_video_instant_story";
			else if ("slidep".equals(name)) configKey = "mm_video_slide_story";
			else if ("dcr".equals(name) || "dcr_2".equals(name)) configKey = "mm_video_dvretro";
			else if ("dam_original".equals(name) || hasPrefix(name, "dam_")) configKey = "mm_video_cinem";
		}
		if(configKey == null) return null;
		// Settings are built from the resolved key with an empty map.
		return FilmFilterSettings.create(configKey, Collections.emptyMap());
	}

	public static boolean isInstantPreset(String key)
	{
		// True for exactly three names; any other string or null gives false.
		return "instc".equals(key) || "instsq".equals(key) || "instcsq".equals(key);
	}

	public static void applyPreset(String key, FilmFilterSettings settings, MMFilterCore.FrameContextV2 cfg)
	{
		// With no settings, cfg is left untouched.
		if (settings == null) return;
		// applyTo runs first so the branch below can overwrite its values. Keys that match no
		// branch keep only what applyTo wrote.
		settings.applyTo(cfg);
		boolean scanLine = isInstantPreset(key);
		int frameType = settings.frameType;
		int pattern = settings.pattern;
		int planeMode = settings.lightLeakPercentage;
		boolean logoEnabled = settings.randomAngleEnabled;
		// baseMode is 1 when randomAngleEnabled is set, else 0. It is written into logoEnabled or
		// maskType below.
		int baseMode = logoEnabled ? 1 : 0;
		if (scanLine)
		{
			cfg.optionMode = frameType;
			cfg.maskType = pattern;
			cfg.frameSpacing = planeMode;
			cfg.logoEnabled = baseMode;
		}
		else
		{
			boolean sclassic = hasPrefix(key, "sclassic_");
			// stripe is 1 when borderless is enabled. stripe ^ 1 flips it, so borderless 1 gives
			// frameSpacing 0 and borderless 0 gives 1.
			int stripe = settings.borderlessEnabled ? 1 : 0;
			if (sclassic)
			{
				cfg.optionMode = frameType;
				cfg.maskType = baseMode;
				cfg.frameSpacing = stripe ^ 1;
				cfg.logoEnabled = 0;
			}
			else if ("s67".equals(key) || hasPrefix(key, "s67_"))
			{
				cfg.optionMode = frameType;
				cfg.maskType = stripe;
				cfg.frameSpacing = 0;
				cfg.logoEnabled = 0;
			}
			else
			{
				boolean vReverse = "135ne".equals(key);
				int frameStyle = settings.perforationType;
				if (vReverse)
				{
					cfg.optionMode = frameType;
					cfg.maskType = frameStyle;
					cfg.frameSpacing = stripe ^ 1;
					cfg.logoEnabled = baseMode;
				}
				else
				{
					boolean hReverse = "135sr".equals(key);
					if (hReverse)
					{
						// 135sr alone forces optionMode to 0 instead of copying frameType.
						cfg.optionMode = 0;
						cfg.maskType = frameStyle;
						cfg.frameSpacing = stripe ^ 1;
						cfg.logoEnabled = baseMode;
					}
					else if ("dslide".equals(key))
					{
						cfg.optionMode = frameType;
						cfg.maskType = pattern;
						cfg.frameSpacing = 0;
						cfg.logoEnabled = 0;
					}
					else if ("dclassic".equals(key) || "ct2f".equals(key) || hasPrefix(key, "dexp_") || hasPrefix(key, "nt16_"))
					{
						// These keys only replace frameSpacing with lightLeakPercentage; the other
						// three fields stay as applyTo set them.
						cfg.frameSpacing = planeMode;
					}
					else if ("dcr".equals(key) || "dcr_2".equals(key))
					{
						// For dcr keys only maskType changes, taken from the settings' scanLine
						// value.
						cfg.maskType = settings.scanLine;
					}
				}
			}
		}
	}

	public static boolean hasPrefix(String value, String prefix)
	{
		return value != null && value.startsWith(prefix);
	}
}
