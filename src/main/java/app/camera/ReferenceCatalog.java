/*
 * Validates a recipe catalog read from a stream and turns one of its camera profiles into a
 * resolved stage graph for given pipeline settings. parseCatalog reads the root fields and passes
 * each profile object to parseProfile. parseProfile checks the fixed runtime-resolver contracts
 * and the 29 ordered operation templates. parseCatalog then enforces the schema version, the
 * canonical stage order and the 36-profile and 1044-template totals. buildGraph takes the parsed
 * CameraProfiles, picks one profile and derives a merge range and exposure value from its main LUT
 * template. It then walks the templates in order, deciding whether each stage is active, turning
 * EV-indexed maps into scalar parameters and collecting candidate resources. The require/optional
 * helpers share one convention: a missing key or an I1.s_2 value counts as absent, and a wrong
 * type raises an IOException built by catalogError.
 */
package app.camera;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Holds only static members: constants, the catalog parser, the graph resolver and the field
 * helpers they share. Text-block literals such as """ followed by an indented word and a closing
 * """ on the same line evaluate to that bare word with no newline, so they compare equal to the
 * plain string literals used elsewhere.
 */
public abstract class ReferenceCatalog {

    /**
     * Compared with the root schemaVersion field after the whole stream has been read. A catalog
     * without that field keeps the sentinel -1 and fails the same check.
     */
    static final int SCHEMA_VERSION = 2;

    /**
     * Used both as the initial capacity of the identifier list and as the exact number of profiles
     * parseCatalog accepts. Multiplied by OPERATION_COUNT it gives the required template total of
     * 36 × 29 = 1044.
     */
    static final int PROFILE_COUNT = 36;

    /**
     * Caps canonicalStageOrder in parseStageOrder and is the exact template count parseProfile
     * demands per profile. buildGraph also uses it as the capacity of its per-stage record list,
     * since it writes one record per template.
     */
    static final int OPERATION_COUNT = 29;

    /**
     * Key under rendererDefinition where parseProfile looks for the runtime resolver object. That
     * object holds the schema, the map contract, the input declarations and the activation
     * contract.
     */
    static final String RUNTIME_RESOLVER_SCHEMA = """
            recipe132RuntimeResolver""";

    /**
     * parseProfile rejects any disposition outside this set. It also pairs required with the
     * always activation kind and disabled with never. Potential may use any kind.
     */
    public static final Set<String> DISPOSITIONS =
            orderedSetOf("required", "potential", "disabled");

    /**
     * Each template's activationRule.kind must be one of these names. buildGraph has a branch for
     * each of them when a stage's disposition is potential.
     */
    public static final Set<String> ACTIVATION_KINDS =
            orderedSetOf(
                    "always",
                    "never",
                    "anySourceCondition",
                    "sceneEVFactorPair",
                    "resolvedParameterGate");

    /**
     * Membership is checked case-sensitively for every template's operationType in parseProfile.
     * buildGraph compares some of these names again, for example hald_grid on the main LUT stage.
     */
    public static final Set<String> OPERATION_TYPES =
            orderedSetOf(
                    "raw_develop",
                    "black_mist",
                    "cube_vignette",
                    "real_vignette",
                    "halation",
                    "base_develop",
                    "tone_curve",
                    "crop",
                    "tone_range",
                    "programmatic_vignette",
                    "highlight_shoulder",
                    "date_print",
                    "calibration_lut",
                    "hald_grid",
                    "color_cube",
                    "dynamic_blur",
                    "bloom_gloom",
                    "chromatic_aberration",
                    "rgb_chromatic_aberration",
                    "highlight_blue_fringe",
                    "pixelate",
                    "ccd_sampling",
                    "border",
                    "soft_light",
                    "grain",
                    "shadow_grain",
                    "unsharp_mask");

    /**
     * parseProfile requires the runtimeInputs object's key set to equal this set. Set.equals
     * ignores order, so only membership matters. Each descriptor's runtimeContextKey must also
     * repeat its own key, which stops an input from being rerouted under another name.
     */
    public static final Set<String> RUNTIME_INPUTS =
            orderedSetOf(
                    """
                    raw_metadata""",
                    """
                    pipeline_scene_ev""",
                    """
                    color_matrix_temperature""",
                    """
                    flash""",
                    """
                    initial_raw_temperature""",
                    """
                    initial_raw_tint""",
                    """
                    histogram""",
                    """
                    histogram_p005""",
                    """
                    histogram_p002""",
                    """
                    histogram_p995""",
                    """
                    shadow_gray_lift_signal""",
                    """
                    highlight_recovery_need""",
                    """
                    capture_metadata""",
                    """
                    crop_selection""",
                    """
                    device_model""",
                    """
                    calibration_lut_selection""",
                    """
                    border_selection""",
                    """
                    date_print_selection""",
                    """
                    orientation""");

    /**
     * Checked with the same exact key-set equality as RUNTIME_INPUTS. exposure_value and
     * merge_bracket_generation_pair also have their derivation policies compared against fixed
     * strings.
     */
    public static final Set<String> DERIVED_INPUTS =
            orderedSetOf(
                    """
                    merge_bracket""",
                    """
                    exposure_value""",
                    """
                    merge_bracket_generation_pair""",
                    """
                    auto_shadow_bias_v2""",
                    """
                    after_lut_rgb_endpoints""");

    /**
     * candidateResources ties these kinds to formats. A colorLUT must be cube or haldPNG and carry
     * both dimensions. A texture must be png or jpg and carry neither.
     */
    public static final Set<String> RESOURCE_KINDS =
            orderedSetOf("colorLUT", "texture");

    /**
     * First-stage filter for a resource's format. The kind-specific pairing above narrows it
     * further.
     */
    public static final Set<String> IMAGE_FORMATS =
            orderedSetOf("cube", "haldPNG", "jpg", "png");

    /**
     * Reads the root object field by field. Fields may appear in any order, a repeated root field
     * is an error, and unknown root fields are skipped. Cross-field rules can only be checked once
     * everything is read, so they run after the loop. Profiles are returned in catalog order.
     */
    public static CameraProfiles parseCatalog(
            final Reader reader)
            throws IOException {
        final ArrayList<String> recipeIdentifiers =
                new ArrayList<>(PROFILE_COUNT);
        final LinkedHashMap<String, CameraProfile> profiles =
                new LinkedHashMap<>();
        // Records every root field name seen so far. Set.add returning false is the signal of a
        // duplicate.
        final HashSet<String> roots = new HashSet<>();
        // Insertion-ordered set of profile keys. A second occurrence of the same key is rejected
        // before it is counted or parsed.
        final Set<String> identifiers = new LinkedHashSet<>();
        // -1 stays in place when schemaVersion is absent, so the check after the loop reports a
        // wrong schema rather than passing silently.
        int schema = -1;
        // Stays null when canonicalStageOrder is absent. pipelineSteps.equals(null) is false, so
        // that case fails the stage-order check.
        ArrayList<String> canonicalOrder = null;
        int parsedProfileCount = 0;
        int operationTemplateCount = 0;
        final Q1.a_2 json = new Q1.a_2(reader);
        json.o_3 = 2;
        // IllegalStateException and NumberFormatException thrown inside this block become one
        // IOException saying the catalog is malformed. IOExceptions from catalogError pass through
        // unchanged.
        try {
            json.c();
            while (json.j()) {
                final String field = json.q();
                // Checked before dispatching on the name, so even an ignored unknown field cannot
                // appear twice.
                if (!roots.add(field)) {
                    throw catalogError(
                            concatStrings("duplicate catalog root field: ",
                                    field));
                }
                if ("""
                        schemaVersion""".equals(field)) {
                    schema = json.o();
                } else if ("""
                        canonicalStageOrder""".equals(field)) {
                    canonicalOrder = parseStageOrder(json);
                } else if ("""
                        profiles""".equals(field)) {
                    // The value of profiles is read as a nested object whose keys are recipe
                    // identifiers. Each value is read whole through w0.a_2.o and must be an
                    // I1.t_2, otherwise the profile is rejected.
                    json.c();
                    while (json.j()) {
                        final String identifier = json.q();
                        if (!identifiers.add(identifier)) {
                            throw catalogError(
                                    concatStrings("duplicate typed Reference profile: ",
                                            identifier));
                        }
                        // Counts profiles as they are read, independently of the map size. It
                        // feeds the exact-36 rule below.
                        ++parsedProfileCount;
                        recipeIdentifiers.add(identifier);
                        final I1.q_2 profile =
                                w0.a_2.o(json);
                        if (!(profile instanceof I1.t_2)) {
                            throw catalogError("""
                                    profile must be an object""");
                        }
                        final CameraProfile parsed =
                                parseProfile(profile.h(), identifier);
                        // parseProfile has already demanded 29 templates per profile. This running
                        // sum therefore equals 29 times the profile count and acts as a second
                        // guard on the 1044 total.
                        operationTemplateCount +=
                                parsed.operationTemplates.a.size();
                        profiles.put(identifier, parsed);
                    }
                    json.g();
                } else {
                    // Root fields other than the three known ones are skipped.
                    json.D();
                }
            }
            json.g();
        } catch (final IllegalStateException | NumberFormatException ex) {
            throw wrapCatalogError(
                    ex,
                    """
                            malformed typed Reference catalog""");
        }

        // Post-parse checks run in this order: schema, stage order, profile count, template count.
        // The first failure decides the message.
        if (schema != SCHEMA_VERSION) {
            throw catalogError(
                    """
                            typed Reference catalog schema must be 2""");
        }
        // ArrayList.equals compares element by element in order, so the catalog's
        // canonicalStageOrder must match NumericMaps.pipelineSteps exactly, both in length and in
        // order.
        if (!NumericMaps.pipelineSteps.equals(canonicalOrder)) {
            throw catalogError(
                    """
                            typed Reference canonical stage order is invalid""");
        }
        if (parsedProfileCount != PROFILE_COUNT) {
            throw catalogError(
                    """
                    typed runtime catalog must contain exactly 36 profiles""");
        }
        // 36 × 29 = 1044 templates in total.
        if (operationTemplateCount != PROFILE_COUNT * OPERATION_COUNT) {
            throw catalogError(
                    """
                    typed runtime catalog must contain 36 x 29 templates""");
        }
        Collections.unmodifiableList(new ArrayList<>(recipeIdentifiers));
        return new CameraProfiles(profiles);
    }

    /**
     * Resolves one profile under the given settings into a ResolvedTrace. It derives the merge
     * range and exposure value, checks camera-specific options, then visits the templates in
     * canonical order. Each template produces one StageRecord, and each active stage also produces
     * an ItemDescriptor. Any catalog inconsistency found on the way throws a catalogError.
     */
    public static ResolvedTrace buildGraph(
            final CameraProfiles profiles,
            final String recipeIdentifier,
            final PipelineSettings settings)
            throws IOException {
        if (profiles == null || recipeIdentifier == null || recipeIdentifier.isEmpty()) {
            throw new IllegalArgumentException(
                    "Reference catalog, identifier and runtime are required");
        }
        // The type pattern also fails for an unknown identifier, because get returns null, so a
        // missing profile and a non-CameraProfile value give the same error. catalogProfile is
        // bound only when the test succeeds.
        if (!(profiles.profiles.get(recipeIdentifier)
                instanceof CameraProfile catalogProfile)) {
            throw catalogError(
                    concatStrings("typed Reference profile is unavailable: ",
                            recipeIdentifier));
        }
        final I1.p_2 orderedTemplates =
                catalogProfile.operationTemplates;
        // parseProfile already tied template order to pipelineSteps. This check confirms that
        // position 13 of that shared order is the mainLUT stage, whose parameters hold the
        // merge-level maps.
        final I1.t_2 mainTemplate =
                requireObjectValue(orderedTemplates.p(13), "main LUT template");
        if (!"""
                mainLUT""".equals(requireString(mainTemplate, stageKey()))) {
            throw catalogError("""
                    main LUT template is not at canonical order 13""");
        }
        final I1.t_2 mainParameters =
                stageParameters(mainTemplate, true);
        // The merge range is chosen by the first source that yields a non-null result. With flash
        // these are flashMergeFactor, then defaultFlashMergeFactor. After that come mergeLevelMap
        // at sceneEV, then defaultMergeLevelMap. Invalid or absent entries return null and fall
        // through rather than fail.
        MergeRange mergeRange =
                settings.flashFired
                        ? parseFlashMergeFactor(mainParameters.q("""
                                flashMergeFactor"""))
                        : null;
        if (mergeRange == null && settings.flashFired) {
            mergeRange = parseFlashMergeFactor(
                    mainParameters.q("""
                            defaultFlashMergeFactor"""));
        }
        final double sceneEV = settings.sceneEV;
        if (mergeRange == null) {
            mergeRange = interpolateMergeLevel(
                    mainParameters.q("""
                            mergeLevelMap"""), sceneEV);
        }
        if (mergeRange == null) {
            mergeRange = interpolateMergeLevel(
                    mainParameters.q("""
                            defaultMergeLevelMap"""), sceneEV);
        }
        // Reached when none of the four sources produced a range, including when flash did not
        // fire and both maps are absent or empty.
        if (mergeRange == null) {
            throw catalogError(
                    """
                            Reference profile has no valid merge-level map""");
        }
        // Matches the exposure_value derivation that parseProfile requires: lower + (upper −
        // lower) × ratio, returning lower whenever lower equals upper. For example, lower 1, upper
        // 2 and ratio 0.25 give 1 + 1 × 0.25 = 1.25. Lower 3, upper 3 and any ratio give 3.
        final double mergeBracket =
                mergeRange.lower == mergeRange.upper
                        ? mergeRange.lower
                        : mergeRange.lower
                                + (mergeRange.upper - mergeRange.lower)
                                        * mergeRange.ratio;
        final String projectID =
                requireString(
                        catalogProfile.identity,
                        """
                        projectCameraID""");
        // Black mist is allowed only for these three project camera IDs.
        final boolean camera12Capability =
                "mm_camera_gr_pocket".equals(projectID)
                        || "mm_camera_fx_color".equals(projectID)
                        || "mm_camera_ccd_12".equals(projectID);
        final int blackMist =
                settings.blackMistGrade;
        // A nonzero black-mist grade on another camera rejects the whole graph before any template
        // is visited.
        if (blackMist != 0 && camera12Capability == false) {
            throw catalogError(
                    concatStrings("black mist is unavailable for ",
                            projectID));
        }
        // settings.enabled is read as the CCD noise-control switch. Turning it on for any camera
        // other than mm_camera_ccd_08 is an error here. It also gates the ccdSampling stage
        // further down.
        final boolean ccdNoiseControl =
                settings.enabled;
        if (ccdNoiseControl && "mm_camera_ccd_08".equals(projectID) == false) {
            throw catalogError(
                    concatStrings("CCD noise control is unavailable for ",
                            projectID));
        }
        final String borderSelection =
                settings.border;
        // Prefix checks run up front so a border chosen for the wrong camera fails even if that
        // profile's border stage is disabled. Selections with other prefixes pass here and fail
        // only when an active border stage tries to use them.
        if ("none".equals(borderSelection) == false) {
            final String cameraID =
                    requireString(
                            catalogProfile.identity,
                            """
                            projectCameraID""");
            if (borderSelection.startsWith("""
                    t3_""")
                    && "mm_camera_t3_scene".equals(cameraID) == false) {
                throw catalogError(
                        concatStrings("T3 border selection cannot be used by ",
                                cameraID));
            }
            if (borderSelection.startsWith("""
                    ghalf_""")
                    && "mm_camera_g_half".equals(cameraID) == false) {
                throw catalogError(
                        concatStrings("G-HALF border selection cannot be used by ",
                                cameraID));
            }
        }

        // items holds descriptors for materialized stages only. records holds one entry per
        // template, active or not, in canonical order.
        final ArrayList<ItemDescriptor> items = new ArrayList<>();
        final ArrayList<StageRecord> records = new ArrayList<>(OPERATION_COUNT);
        for (int index = 0; index < orderedTemplates.a.size();
                ++index) {
            final I1.t_2 template =
                    requireObjectValue(orderedTemplates.p(index), "operation template");
            final String
                    stage =
                    requireString(template, stageKey());
            final String
                    disposition =
                    requireString(
                            template,
                            """
                            disposition""");
            final I1.t_2
                    activation =
                    requireObjectField(
                            template,
                            """
                            activationRule""",
                            """
                            activation rule""");
            // The activation kind must be a string even for stages decided before the activation
            // switch, such as disabled or blackMist stages, so a malformed rule is caught on every
            // template.
            requireString(activation, kindKey());
            final String
                    operationType =
                    requireString(
                            template,
                            """
                            operationType""");
            // Executor is optional and may be null. It is passed through untouched to the item
            // descriptor.
            final String
                    executor =
                    optionalString(
                            template,
                            """
                            executor""");
            boolean
                    active;
            // The blackMist stage is decided by the grade alone, before disposition is looked at.
            // Grade 0 records it as inactive. A nonzero grade builds fresh parameters holding just
            // the grade and forces the operation type to black_mist, ignoring the template's own
            // parameters and resources.
            if ("""
                    blackMist""".equals(stage)) {
                active = blackMist != 0;
                if (active == false) {
                    records.add(
                            new StageRecord(
                                    index,
                                    stage,
                                    disposition,
                                    operationType,
                                    false,
                                    List.of()));
                    continue;
                }
                final I1.t_2 parameters =
                        new I1.t_2();
                parameters.n("""
                        grade""", blackMist);
                items.add(
                        new ItemDescriptor(
                                index,
                                stage,
                                """
                                black_mist""",
                                null,
                                parameters,
                                null,
                                List.of()));
                records.add(
                        new StageRecord(
                                index,
                                stage,
                                disposition,
                                """
                                black_mist""",
                                true,
                                List.of()));
                continue;
            }
            // Disabled templates are turned off here, before any map resolution or resource
            // lookup. This is the skipBeforeParameterResolutionAndResourceIO policy that
            // parseProfile requires.
            active =
                    "disabled".equals(disposition) == false;
            // A border stage with selection none is skipped, whatever its disposition.
            if (active && "border".equals(stage) && "none".equals(borderSelection)) {
                active = false;
            }
            // Date-print stages are never materialized in the resolved graph.
            if (active && ("""
                    preLUTDatePrint""".equals(stage)
                            || """
                            datePrint""".equals(stage))) {
                active = false;
            }
            // calibrationLUT stages are also never materialized in the resolved graph.
            if (active && "calibrationLUT".equals(stage)) {
                active = false;
            }
            // ccdSampling needs the noise-control switch checked earlier. Without it the stage is
            // skipped before its parameters are read.
            if (active && """
                    ccdSampling""".equals(stage) && ccdNoiseControl == false) {
                active = false;
            }
            // Inactive stages are recorded with an empty resource list, so records stays aligned
            // with template indexes.
            if (active == false) {
                records.add(
                        new StageRecord(
                                index,
                                stage,
                                disposition,
                                operationType,
                                false,
                                List.of()));
                continue;
            }
            // Border handling builds its own parameters and resources, then continues the loop. It
            // skips the shared EV keys and the activation policy that other stages go through.
            if ("""
                    border""".equals(stage)) {
                final String profileCameraID =
                        requireString(
                                catalogProfile.identity,
                                """
                                projectCameraID""");
                final String family;
                final String code;
                // The selection string maps to a family and an option code. t3_a gives T3/A, and
                // any other t3_ value gives T3/C. ghalf_w gives GHALF/W, and any other ghalf_
                // value gives GHALF/B. The camera check is repeated here for the active stage.
                if (borderSelection.startsWith("""
                        t3_""")) {
                    if ("mm_camera_t3_scene".equals(profileCameraID)
                            == false) {
                        throw catalogError(
                                concatStrings("T3 border selection cannot be used by ",
                                        profileCameraID));
                    }
                    family = "T3";
                    code =
                            "t3_a".equals(borderSelection) ? "A" : "C";
                } else if (borderSelection.startsWith("""
                        ghalf_""")) {
                    if ("mm_camera_g_half".equals(profileCameraID)
                            == false) {
                        throw catalogError(
                                concatStrings("G-HALF border selection cannot be used by ",
                                        profileCameraID));
                    }
                    family = "GHALF";
                    code =
                            "ghalf_w".equals(borderSelection) ? "W" : "B";
                } else {
                    throw catalogError(
                            concatStrings("unknown active Reference border selection: ",
                                    borderSelection));
                }
                final I1.t_2
                        borderParameters =
                        stageParameters(template, true);
                // The template's borderName must name the same family as the selection, so a T3
                // selection cannot pick options from a G-HALF border definition.
                if (family.equals(
                        requireString(
                                borderParameters, """
                                borderName"""))
                                == false) {
                    throw catalogError(
                            """
                                    Reference border family does not match its camera profile""");
                }
                // Scans the options array for the entry whose code matches. A second match is an
                // error rather than a silent override, and the chosen option must carry a style
                // object.
                I1.t_2 selected = null;
                for (final Object candidate
                        : requireArray(borderParameters, "options", "border options").a) {
                    final I1.t_2 option = requireObjectValue((I1.q_2) candidate, "border option");
                    if (code.equals(requireString(option, "code"))) {
                        if (selected != null) {
                            throw catalogError(
                                    """
                                            duplicate Reference border option code""");
                        }
                        selected = option;
                    }
                }
                if (selected == null || optionalObject(selected, "style") == null) {
                    throw catalogError(
                            """
                                    selected Reference border style is unavailable""");
                }
                // Asset names are gathered from the whole selected option, not just its style, and
                // normalized to extension-less names. An option that names no assets is rejected.
                final LinkedHashSet<String> declaredAssets =
                        new LinkedHashSet<>();
                collectBorderAssets(selected, declaredAssets);
                if (declaredAssets.isEmpty()) {
                    throw catalogError(
                            """
                                    selected Reference border style references no assets""");
                }
                // Candidate resources are filtered to the declared asset names. A match must be a
                // png or jpg texture. The final set comparison ensures every declared asset found
                // at least one candidate. Two candidates for the same asset are both kept.
                final ArrayList<CandidateResource> borderResources =
                        new ArrayList<>();
                final Set<String> matchedAssets =
                        new LinkedHashSet<>();
                for (CandidateResource candidate
                        : candidateResources(template)) {
                    final String normalized =
                            normalizeResourceName(candidate.logicalName);
                    if (declaredAssets.contains(normalized) == false) {
                        continue;
                    }
                    if ("texture".equals(candidate.kind) == false
                            || ("png".equals(candidate.format) == false
                            && "jpg".equals(candidate.format) == false)) {
                        throw catalogError(
                                """
                                        selected Reference border resource is not an image texture""");
                    }
                    borderResources.add(candidate);
                    matchedAssets.add(normalized);
                }
                if (matchedAssets.equals(declaredAssets) == false) {
                    throw catalogError(
                            """
                                    selected Reference border resources do not match the style definition""");
                }
                // The resolved parameters add the raw selection, the option code and the full
                // selected option under resolvedSelection, resolvedCode and resolvedOption. This
                // lets the executor read its choice without repeating the lookup.
                final I1.t_2
                        selectedBorderParameters =
                        borderParameters.a();
                selectedBorderParameters.o("""
                        resolvedSelection""", borderSelection);
                selectedBorderParameters.o("""
                        resolvedCode""", code);
                selectedBorderParameters.l(
                        selected.a(), """
                                resolvedOption""");
                // Unlike the main LUT, a border may have no sourcePrimitive. The item then carries
                // null.
                final I1.t_2 source =
                        optionalObject(template, """
                                sourcePrimitive""");
                items.add(
                        new ItemDescriptor(
                                index,
                                stage,
                                operationType,
                                executor,
                                selectedBorderParameters,
                                source,
                                borderResources));
                records.add(
                        new StageRecord(
                                index,
                                stage,
                                disposition,
                                operationType,
                                true,
                                borderResources));
                continue;
            }
            // Non-border parameters are optional. A template without parameters.value resolves
            // from an empty I1.t_2, so the shared keys added below still appear.
            final I1.t_2 source2 =
                    stageParameters(template, false);
            I1.t_2 parameters;
            if (source2 == null) {
                parameters = new I1.t_2();
            } else {
                parameters = source2.a();
            }
            // Maps keyed by exposure value are read at mergeBracket, and maps keyed by EV are read
            // at sceneEV. This follows the routes that parseProfile requires, for example
            // strengthByExposureValue → exposure_value and strengthByEV → pipeline_scene_ev. The
            // source map stays in parameters next to the resolved scalar.
            if ("""
                    grain""".equals(stage)) {
                putResolvedScaled(
                        parameters,
                        """
                        strengthByExposureValue""",
                        """
                        grainStrength""",
                        mergeBracket);

            } else if ("""
                    halation""".equals(stage)) {
                // Halation resolves four exposure-indexed maps independently. Any of them may be
                // absent, and then its scalar key is not written.
                putResolvedScaled(
                        parameters,
                        """
                        baseBlueByExposureValue""",
                        """
                        baseBlue""",
                        mergeBracket);
                putResolvedScaled(
                        parameters,
                        """
                        baseBlurAmountByExposureValue""",
                        """
                        baseBlurAmount""",
                        mergeBracket);
                putResolvedScaled(
                        parameters,
                        """
                        baseRedByExposureValue""",
                        """
                        baseRed""",
                        mergeBracket);
                putResolvedScaled(
                        parameters,
                        """
                        reflectionExposureLostByExposureValue""",
                        """
                        reflectionExposureLost""",
                        mergeBracket);

            } else if ("""
                    cubeVignette""".equals(stage)
                    || """
                            realVignette""".equals(stage)
                    || """
                            vignette""".equals(stage)) {
                // The three vignette variants share one rule: strengthByEV at sceneEV becomes
                // strength.
                putResolvedScaled(
                        parameters,
                        """
                        strengthByEV""",
                        """
                        strength""",
                        sceneEV);

            } else if ("""
                    bloomGloom""".equals(stage)) {
                putResolvedScaled(
                        parameters,
                        """
                        intensityByEV""",
                        """
                        intensity""",
                        sceneEV);

            } else if ("""
                    sharpen""".equals(stage)) {
                putResolvedScaled(
                        parameters,
                        """
                        amountBySceneEVMap""",
                        """
                        amount""",
                        sceneEV);

            } else if ("""
                    highlightShoulder""".equals(stage)) {
                // Highlight shoulder starts from a nested parameters object, or from an empty one,
                // and writes the six scene-EV scalars into it. That object then replaces
                // parameters entirely, so other top-level keys, including the source maps, do not
                // reach the item.
                final I1.t_2
                        source3 =
                        optionalObject(parameters, """
                                parameters""");
                I1.t_2 resolved;
                if (source3 == null) {
                    resolved = new I1.t_2();
                } else {
                    resolved = source3.a();
                }
                for (final String[] mapping : new String[][]{new String[]{"""
                        compressionBySceneEV""", """
                        compression"""}, new String[]{"""
                        desaturationBySceneEV""", """
                        desaturation"""}, new String[]{"""
                        opacityBySceneEV""", """
                        opacity"""}, new String[]{"""
                        rolloffBySceneEV""", """
                        rolloff"""}, new String[]{"""
                        thresholdBySceneEV""", """
                        threshold"""}, new String[]{"""
                        whiteBlendBySceneEV""", """
                        whiteBlend"""}}) {
                    final Double
                            value =
                            optionalScaledValue(
                                    parameters,
                                    mapping[0],
                                    sceneEV);
                    if (value != null) {
                        resolved.n(mapping[1], value);
                    }
                }
                parameters = resolved;
            } else if ("""
                    shadowGrain""".equals(stage)) {
                // Shadow-grain opacity is taken from the first source that yields a value: the
                // flash map when the flash fired, then the scene-EV map, then the exposure-value
                // map at mergeBracket, then the generation-pair opacityMap. Key names are compared
                // exactly as spelled, including opacityBySenceEv….
                Double
                        value =
                        settings.flashFired
                                ? optionalScaledValue(
                                        parameters,
                                        """
                                        opacityBySenceEvOnFlashMap""",
                                        sceneEV)
                                : null;
                if (value == null) {
                    value =
                            optionalScaledValue(
                                    parameters,
                                    """
                                    opacityBySenceEvMap""",
                                    sceneEV);
                }
                if (value == null) {
                    value =
                            optionalScaledValue(
                                    parameters,
                                    """
                                    opacityByExposureValue""",
                                    mergeBracket);
                }
                if (value == null) {
                    final PromptState
                            opacityMap =
                            optionalNumericMap(
                                    parameters,
                                    """
                                    opacityMap""");
                    // This follows the merge_bracket_generation_pair derivation: look up
                    // opacityMap at the lower and upper generations, then blend with the merge
                    // ratio. For example, values 0.4 at lower and 0.8 at upper with ratio 0.25
                    // give 0.4 + 0.4 × 0.25 = 0.5.
                    if (opacityMap != null
                            && opacityMap.isEmpty() == false) {
                        final double
                                low =
                                opacityMap.lookupValue(mergeRange.lower);
                        value =
                                low
                                        + (opacityMap.lookupValue(mergeRange.upper)
                                                - low)
                                                * mergeRange.ratio;
                    }
                }
                final PromptState
                        liftMap =
                        optionalNumericMap(
                                parameters,
                                """
                                opacityByShadowGrayLiftSig""");
                // A non-empty lift map makes the histogram signal mandatory. A stage that reaches
                // this point with settings.shadowGrayLift null fails the whole graph instead of
                // resolving without it.
                if (liftMap != null && liftMap.isEmpty() == false) {
                    final Double liftSignal = settings.shadowGrayLift;
                    if (liftSignal == null) {
                        throw catalogError(
                                """
                                    active shadow grain requires source histogram analysis before resource IO""");
                    }
                    // The final opacity is the larger of the primary opacity (0 if none) and the
                    // clamped lift-map value at the signal, where a negative signal is read as 0.
                    // The result is clamped to [0, 1]. For example, a primary of 0.2 and a
                    // lift-map value of 0.5 give 0.5. IllegalArgumentExceptions from the finite
                    // checks or interpolation become catalog IOExceptions.
                    try {
                        final double primaryOpacity = value == null ? 0d : value;
                        final double grayLift = liftSignal.doubleValue();
                        final double[] liftX = (double[]) liftMap.primary;
                        final double[] liftY = (double[]) liftMap.secondary;
                        NumericMaps.requireFinite(primaryOpacity, """
                                primary opacity""");
                        NumericMaps.requireFinite(grayLift, """
                                shadow gray-lift signal""");
                        value =
                                NumericMaps.clamp01(
                                        Math.max(
                                                primaryOpacity,
                                                NumericMaps.clamp01(
                                                        NumericMaps.interpolate(
                                                                liftX,
                                                                liftY,
                                                                Math.max(grayLift, 0d)))));
                    } catch(final
                            IllegalArgumentException mapError) {
                        throw wrapCatalogError(
                                mapError,
                                """
                                    invalid shadow-grain opacity""");
                    }
                    // The signal used and an analysis tag are stored with the parameters, so the
                    // item records what input produced the opacity.
                    parameters.n("""
                            shadowGrayLiftSignal""", liftSignal);
                    parameters.o("""
                            runtimeAnalysis""", """
                            source_histogram_1024_bin_three_tap""");
                }
                if (value != null) {
                    parameters.n("""
                            opacity""", value);
                }
            } else if ("""
                    blur""".equals(stage)) {
                // Dynamic blur rejects zoom_factor and zoomFactor keys, both at the top level and
                // inside any layer. The error thrown and caught in place only serves to wrap the
                // message as a catalog IOException.
                final K1.o_2 fields = parameters.a;
                boolean hasLegacyZoom = fields.containsKey("zoom_factor");
                boolean hasNativeZoom = fields.containsKey("zoomFactor");
                final I1.p_2 layersValue = optionalArray(parameters, "layers");
                if (layersValue != null) {
                    for (final Object layerElement : layersValue.a) {
                        final K1.o_2 layerFields = requireObjectValue(
                                (I1.q_2) layerElement, "dynamic blur layer").a;
                        hasLegacyZoom |= layerFields.containsKey("zoom_factor");
                        hasNativeZoom |= layerFields.containsKey("zoomFactor");
                    }
                }
                try {
                    if (hasLegacyZoom || hasNativeZoom) {
                        throw new IllegalArgumentException(
                                "Reference dynamic blur must not declare or consume zoom_factor");
                    }
                } catch (final IllegalArgumentException mapError) {
                    throw wrapCatalogError(mapError,
                            "legacy dynamic-blur zoom_factor is forbidden");
                }
            }
            // Every non-border, non-blackMist active candidate gets these shared keys before its
            // activation is decided. They are written after the stage-specific resolution above,
            // so the skip-threshold checks below read resolved scalars. The color temperature is
            // added only when the settings provide one.
            parameters.n("""
                    resolvedSceneEV""", sceneEV);
            parameters.n("""
                    resolvedExposureValue""", mergeBracket);
            parameters.m("""
                    resolvedFlashFired""", settings.flashFired);
            if (settings.colorTemperature != null) {
                parameters.n("""
                        resolvedColorMatrixTemperature""", settings.colorTemperature);
            }
            // Disabled stages have already left the loop, so this decision only sees required and
            // potential templates. parseProfile guarantees a required stage has kind always. The
            // kind switch below therefore decides potential stages.
            if ("required".equals(disposition)) {
                active = true;
            } else {
                final String kind =
                        requireString(activation, kindKey());
                if ("always".equals(kind)) {
                    active = true;
                } else if ("never".equals(kind)) {
                    active = false;
                } else if ("anySourceCondition".equals(kind)) {
                    // For anySourceCondition the rule must come from the source catalog layer with
                    // operator any. The threshold must be non-negative and the conditions
                    // non-empty. The stage is active when at least one condition's matched flag is
                    // true.
                    if ("sourceCatalogLayer".equals(
                            requireString(
                                    activation, """
                                            source"""))
                            == false
                            || "any".equals(
                                    requireString(
                                            activation, """
                                            operator""")
                            )
                            == false) {
                        throw catalogError(
                                """
                                    unknown any-source activation policy""");
                    }
                    final double
                            threshold =
                            requireNumber(
                                    activation, """
                                            comparisonThreshold""");
                    final I1.p_2
                            conditions =
                            requireArray(
                                    activation, """
                                            conditions""",
                                    """
                                            activation conditions""");
                    if (threshold < 0d || conditions.a.size() == 0) {
                        throw catalogError(
                                """
                                    invalid any-source activation policy""");
                    }
                    active = false;
                    for (final Object item
                            : conditions.a) {
                        final I1.t_2
                                condition =
                                requireObjectValue((I1.q_2) item, "activation condition");
                        final String
                                predicate =
                                requireString(
                                        condition,
                                        """
                                        predicate""");
                        // Only the two listed predicates are accepted. The predicate is validated
                        // but does not change the outcome, which comes from the matched boolean.
                        if ("valueIsNonNull".equals(predicate)
                                == false
                                && "dictionaryContainsNonzeroNumericOutput"
                                .equals(predicate)
                                == false) {
                            throw catalogError(
                                    concatStrings("unknown source activation predicate: ",
                                            predicate));
                        }
                        if (requireString(
                                condition,
                                """
                                sourceCatalogReference""")
                                .isEmpty()) {
                            throw catalogError(
                                    """
                                        empty source activation reference""");
                        }
                        active |=
                                requireBoolean(
                                        condition,
                                        """
                                        matched""");
                    }
                } else if ("sceneEVFactorPair".equals(kind)) {
                    // sceneEVFactorPair accepts only this exact combination of source, input,
                    // interpolation and materialization rule. Any other value for any of the four
                    // fields is an unknown policy.
                    if ("sourceCatalogLayer".equals(
                            requireString(
                                    activation, """
                                            source"""))
                            == false
                            || "pipeline_scene_ev".equals(
                                    requireString(
                                            activation, """
                                            input""")
                            )
                            == false
                            || "piecewiseLinearClamped".equals(
                                    requireString(
                                            activation,
                                            """
                                            interpolation"""))
                            == false
                            || "eitherResolvedFactorMagnitudeExceedsThreshold".equals(
                                    requireString(
                                            activation,
                                            """
                                            materializeWhen""")
                            )
                            == false) {
                        throw catalogError(
                                """
                                    unknown scene-EV activation policy""");
                    }
                    final double
                            emptyValue =
                            requireNumber(
                                    activation, """
                                            emptyMapValue""");
                    final double
                            threshold =
                            requireNumber(
                                    activation, """
                                            comparisonThreshold""");
                    if (threshold < 0d) {
                        throw catalogError(
                                """
                                    invalid scene-EV activation threshold""");
                    }
                    final I1.t_2
                            factors =
                            requireObjectField(
                                    activation, """
                                            factorMaps""",
                                    """
                                            activation factor maps""");
                    // Both factors are read at sceneEV, and a factor whose map is empty uses
                    // emptyMapValue. The stage is active if either magnitude strictly exceeds the
                    // threshold. For example, black 0.03, white −0.08 and threshold 0.05 give
                    // active, because |−0.08| > 0.05.
                    final double
                            black =
                            activationFactor(
                                    requireObjectField(
                                            factors, """
                                            black""", """
                                            black activation factor"""),
                                    sceneEV,
                                    emptyValue
                            );
                    final double
                            white =
                            activationFactor(
                                    requireObjectField(
                                            factors, """
                                            white""", """
                                            white activation factor"""),
                                    sceneEV,
                                    emptyValue
                            );
                    active = Math.abs(black) > threshold
                            || Math.abs(white) > threshold;
                } else if ("resolvedParameterGate".equals(kind) == false
                        || "sourceCatalogLayer".equals(
                        requireString(
                                activation, """
                                        source""")) == false) {
                    throw catalogError(
                            concatStrings("unknown activation policy: ",
                                    kind));
                } else if ("halation".equals(stage) || "mainLUT".equals(stage)) {
                    active = true;
                } else {
                    // skipThreshold defaults to 0 when absent. optionalNumber already rejects
                    // non-finite values, so the extra test mainly rejects negatives.
                    final double skipThreshold = optionalNumber(parameters,
                            "skipThreshold") == null ? 0d : optionalNumber(
                            parameters, "skipThreshold");
                    if (Double.isFinite(skipThreshold) == false || skipThreshold < 0d) {
                        throw catalogError(concatStrings(
                                "invalid stage skip threshold for ", stage));
                    }
                    // Each gated stage compares its own resolved parameters with the threshold,
                    // usually by absolute value and strictly. Stages without a case fall to
                    // default and are not materialized.
                    active = switch (stage) {
                        // A blur layer counts only when its intensity is positive. Zoom-type
                        // layers, found by the lowercased type containing zoom, compare amount.
                        // Other layers compare radius × √max(zoomCoefficient, 0.01), with a
                        // coefficient of 1 when absent. For example, radius 4 with coefficient
                        // 0.25 gives 4 × 0.5 = 2, and coefficient 0 gives 4 × 0.1 = 0.4. A layer's
                        // own skipThreshold overrides the stage threshold.
                        case "blur" -> {
                            final I1.p_2 layers =
                                    optionalArray(parameters, "layers");
                            if (layers != null) {
                                for (final Object e : layers.a) {
                                    final I1.t_2 layer = requireObjectValue((I1.q_2) e, "dynamic blur layer");
                                    final double effectiveThreshold = optionalNumber(layer, "skipThreshold") == null
                                            ? skipThreshold
                                            : optionalNumber(layer, "skipThreshold");
                                    final Double inten = optionalNumber(layer, "intensity");
                                    if (inten == null || inten <= 0 || effectiveThreshold < 0) {
                                        continue;
                                    }
                                    final String t = optionalString(layer, "type");
                                    final String type = t == null ? "" : t.toLowerCase(Locale.ROOT);
                                    if (type.contains("zoom")) {
                                        final Double amo = optionalNumber(layer, "amount");
                                        if (amo != null && amo > effectiveThreshold) {
                                            yield true;
                                        }
                                    } else {
                                        final Double rad = optionalNumber(layer, "radius");
                                        if (rad == null) {
                                            continue;
                                        }
                                        final Double zc = optionalNumber(layer, "zoomCoefficient");
                                        final double effectiveRadius = rad * Math.sqrt(Math.max(zc == null ? 1d : zc, 0.01d));
                                        if (Double.isFinite(effectiveRadius) && effectiveRadius > effectiveThreshold) {
                                            yield true;
                                        }
                                    }
                                }
                            }
                            yield false;
                        }
                        // Compares the resolved grainStrength scalar, so a grain stage whose
                        // strength map was absent has nothing to compare and stays off.
                        case "grain" -> anyAbsExceeds(
                                parameters,
                                skipThreshold,
                                "grainStrength");
                        // Shadow grain is active if the resolved opacity exceeds the threshold in
                        // magnitude. Failing that, it is active if any output value of the lift
                        // map is above the threshold, a signed comparison on the map's outputs
                        // rather than on the resolved opacity.
                        case "shadowGrain" -> {
                            if (anyAbsExceeds(parameters, skipThreshold, "opacity")) {
                                yield true;
                            }
                            final PromptState shadowLift = optionalNumericMap(
                                    parameters, "opacityByShadowGrayLiftSig");
                            if (shadowLift != null) {
                                for (final double v : (double[]) shadowLift.secondary) {
                                    if (v > skipThreshold) {
                                        yield true;
                                    }
                                }
                            }
                            yield false;
                        }
                        case "cubeVignette", "realVignette", "vignette" ->
                                anyAbsExceeds(parameters, skipThreshold, "strength");
                        case "bloomGloom" -> anyAbsExceeds(parameters, skipThreshold,
                                "amount");
                        // CCD sampling needs a positive opacity. If a radialMask object is
                        // present, at least one control point needs a positive strength. After
                        // that, any of the four texture metrics must exceed the threshold in
                        // magnitude.
                        case "ccdSampling" -> {
                            final Double op = optionalNumber(parameters, "opacity");
                            if (op == null || op <= 0) {
                                yield false;
                            }
                            final I1.t_2 mask = optionalObject(parameters, "radialMask");
                            if (mask != null) {
                                final I1.p_2 stops = optionalArray(mask, "controlPoints");
                                boolean maskActive = false;
                                if (stops != null) {
                                    for (int i = 0; i < stops.a.size(); ++i) {
                                        final Double strength = optionalNumber(
                                                requireObjectValue(stops.p(i), "CCD mask point"),
                                                "strength");
                                        maskActive |= strength != null && strength > 0;
                                    }
                                }
                                if (maskActive == false) {
                                    yield false;
                                }
                            }
                            yield anyAbsExceeds(parameters, skipThreshold, "lumaAcutance",
                                    "chromaSoftness", "falseColorAmount",
                                    "edgeTextureAmount");
                        }
                        case "chromaticAberration" ->
                                anyAbsExceeds(parameters, skipThreshold, "cyanOffset",
                                        "magentaOffset");
                        case "rgbChromaticAberration" -> anyAbsExceeds(parameters, skipThreshold,
                                "redOffset", "greenOffset", "blueOffset");
                        case "highlightShoulder" -> anyAbsExceeds(parameters, skipThreshold,
                                "compression", "desaturation", "whiteBlend");
                        case "highlightBlueFringe", "pixelate" ->
                                anyAbsExceeds(parameters, skipThreshold, "opacity");
                        case "sharpen" ->
                                anyAbsExceeds(parameters, skipThreshold, "amount");
                        default ->
                                false;
                    };
                }
            }
            // Potential stages that failed their activation rule are recorded as inactive. No
            // resources are gathered for them.
            if (active == false) {
                records.add(
                        new StageRecord(
                                index,
                                stage,
                                disposition,
                                operationType,
                                false,
                                List.of()));
                continue;
            }
            final I1.t_2 source =
                    optionalObject(template, """
                            sourcePrimitive""");
            // An active main LUT must name its source primitive. A dynamic Hald grid main LUT also
            // needs the color-matrix temperature fixed in the settings.
            if ("""
                    mainLUT""".equals(stage) && source == null) {
                throw catalogError(
                        """
                                active Reference main LUT is missing its source primitive""");
            }
            if ("""
                    mainLUT""".equals(stage)
                    && "hald_grid".equals(operationType)
                    && settings.colorTemperature == null) {
                throw catalogError(
                        """
                                dynamic Reference Hald requires frozen color-matrix temperature""");
            }
            // Resource validation runs only for stages that reached this point. An active stage
            // with a malformed candidate fails the graph, while the same flaw in a skipped stage
            // does not.
            final List<CandidateResource> candidates =
                    candidateResources(template);
            items.add(
                    new ItemDescriptor(
                            index,
                            stage,
                            operationType,
                            executor,
                            parameters,
                            source,
                            candidates));
            records.add(
                    new StageRecord(
                            index,
                            stage,
                            disposition,
                            operationType,
                            true,
                            candidates));
        }
        // After the loop, rawDevelop, crop and mainLUT must each be among the materialized items,
        // whatever their dispositions said.
        if (items.isEmpty()
                || findStageByName("""
                        rawDevelop""", items) == null
                || findStageByName("crop", items) == null
                || findStageByName("mainLUT", items) == null) {
            throw catalogError(
                    """
                            resolved Reference graph is missing a required canonical stage""");
        }
        return new ResolvedTrace(
                recipeIdentifier,
                catalogProfile.identity,
                catalogProfile.sourceCatalogLayer,
                mergeRange,
                settings,
                items,
                records);
    }

    /**
     * Checks that a profile object carries the exact runtime contract this resolver implements:
     * fixed policy strings, a fixed map-input routing table, exact input declarations and 29
     * templates in canonical order with consistent dispositions and activation rules. The first
     * mismatch throws. The profile's identity, source layer and templates are returned unmodified.
     */
    public static CameraProfile parseProfile(
            final I1.t_2 profile,
            final String recipeIdentifier)
            throws IOException {
        final I1.t_2 identity =
                requireObjectField(
                        profile,
                        """
                        identity""",
                        """
                        profile identity""");
        final I1.t_2 sourceLayer =
                requireObjectField(
                        profile,
                        """
                        sourceCatalogLayer""",
                        """
                        source catalog layer""");
        final I1.t_2 definition =
                requireObjectField(
                        profile,
                        """
                        rendererDefinition""",
                        """
                        renderer definition""");
        final I1.t_2 runtime =
                requireObjectField(
                        definition,
                        RUNTIME_RESOLVER_SCHEMA,
                        """
                        runtime resolver""");
        // The runtime resolver and each activation rule must declare schemaVersion 1, while the
        // catalog root uses 2.
        if (requireInt(
                runtime,
                """
                schemaVersion""")
                != 1) {
            throw catalogError(
                    concatStrings("runtime resolver schema must be 1 for ",
                            recipeIdentifier));
        }
        if ("skipBeforeParameterResolutionAndResourceIO".equals(
                requireString(
                        runtime,
                        """
                        disabledResourcePolicy"""))
                == false) {
            throw catalogError(concatStrings(
                    recipeIdentifier,
                    " has an unknown disabled-resource policy"));
        }
        final I1.t_2 mapContract =
                requireObjectField(
                        runtime,
                        """
                        mapContract""",
                        """
                        map contract""");
        // This pair encoding is the one parseNumericMap reads: an object whose $dictionary array
        // holds records with key and value. The other map policies describe how those maps are
        // then interpolated and clamped.
        requirePolicy(
                mapContract,
                """
                pairEncoding""",
                """
                $dictionary[{key,value}]""");
        requirePolicy(
                mapContract,
                """
                numericKeyOrder""",
                """
                ascending""");
        requirePolicy(
                mapContract,
                """
                interpolation""",
                """
                piecewiseLinearClamped""");
        requirePolicy(
                mapContract,
                """
                lowerClamp""",
                """
                firstValue""");
        requirePolicy(
                mapContract,
                """
                upperClamp""",
                """
                lastValue""");
        requirePolicy(
                mapContract,
                """
                emptyMapPolicy""",
                """
                useStaticValueOrIdentity""");
        requirePolicy(
                mapContract,
                """
                nestedMapPolicy""",
                """
                resolveOuterAxisThenInnerAxis""");
        final I1.t_2
                mapInputRouting =
                requireObjectField(
                        mapContract,
                        """
                        inputRoutingByMapKey""",
                        """
                        map input routing""");
        // The routing table states which runtime input indexes each named map. buildGraph's
        // resolution follows it: maps routed to exposure_value are read at mergeBracket, and maps
        // routed to pipeline_scene_ev are read at sceneEV.
        final LinkedHashMap<String, String>
                expectedRoutes =
                new LinkedHashMap<>();
        expectedRoutes.put(
                """
                afterLutBlackPointFactorBySceneEVMap""",
                """
                pipeline_scene_ev""");
        expectedRoutes.put(
                """
                afterLutP005BiasMap""",
                """
                post_lut_rgb_min_p005_in255""");
        expectedRoutes.put(
                """
                afterLutP995BiasMap""",
                """
                post_lut_rgb_max_p995_in255""");
        expectedRoutes.put(
                """
                afterLutWhitePointFactorBySceneEVMap""",
                """
                pipeline_scene_ev""");
        expectedRoutes.put(
                """
                amountBySceneEVMap""",
                """
                pipeline_scene_ev""");
        expectedRoutes.put(
                """
                autoBaseDevelopShadowAmountByShadowGrayLiftSigMap""",
                """
                shadow_gray_lift_signal""");
        expectedRoutes.put(
                """
                autoBaseDevelopWhiteAmountByHighlightRecoveryNeedMap""",
                """
                highlight_recovery_need""");
        expectedRoutes.put("""
                autoHighlightBiasMap""",
                """
                highlight_recovery_need""");
        expectedRoutes.put("""
                autoHighlightBiasMapV2""",
                """
                highlight_recovery_need""");
        expectedRoutes.put("""
                autoHighlightBiasSubMapV2""",
                """
                highlight_recovery_need""");
        expectedRoutes.put(
                """
                autoHighlightV2SigScaleBySceneEV""",
                """
                pipeline_scene_ev""");
        expectedRoutes.put(
                """
                autoSaturationCompMapV2""",
                """
                highlight_recovery_need""");
        expectedRoutes.put("""
                autoShadowBiasMap""",
                """
                histogram_auto_shadow_black_point""");
        expectedRoutes.put(
                """
                autoToneCurveBlackPointFactorBySceneEVMap""",
                """
                pipeline_scene_ev""");
        expectedRoutes.put(
                """
                autoToneCurveWhitePointFactorBySceneEVMap""",
                """
                pipeline_scene_ev""");
        expectedRoutes.put(
                """
                baseBlueByExposureValue""",
                """
                exposure_value""");
        expectedRoutes.put(
                """
                baseBlurAmountByExposureValue""",
                """
                exposure_value""");
        expectedRoutes.put(
                """
                baseRedByExposureValue""",
                """
                exposure_value""");
        expectedRoutes.put(
                """
                blurLevelMap""",
                """
                exposure_value""");
        expectedRoutes.put(
                """
                compressionBySceneEV""",
                """
                pipeline_scene_ev""");
        expectedRoutes.put(
                """
                desaturationBySceneEV""",
                """
                pipeline_scene_ev""");
        expectedRoutes.put(
                """
                defaultMergeLevelMap""",
                """
                pipeline_scene_ev_to_merge_bracket""");
        expectedRoutes.put("""
                intensityByEV""",
                """
                pipeline_scene_ev""");
        expectedRoutes.put(
                """
                mergeLevelMap""",
                """
                pipeline_scene_ev_to_merge_bracket""");
        expectedRoutes.put(
                """
                opacityByExposureValue""",
                """
                exposure_value""");
        expectedRoutes.put(
                """
                opacityBySceneEV""",
                """
                pipeline_scene_ev""");
        expectedRoutes.put(
                """
                opacityBySenceEvMap""",
                """
                pipeline_scene_ev""");
        expectedRoutes.put(
                """
                opacityBySenceEvOnFlashMap""",
                """
                pipeline_scene_ev_when_flash""");
        expectedRoutes.put(
                """
                opacityByShadowGrayLiftSig""",
                """
                shadow_gray_lift_signal""");
        expectedRoutes.put(
                """
                opacityMap""",
                """
                merge_bracket_generation_pair""");
        expectedRoutes.put(
                """
                rawTempMapping""",
                """
                initial_raw_temperature""");
        expectedRoutes.put("""
                rawTempMappingBySceneEV""",
                """
                pipeline_scene_ev_then_initial_raw_temperature""");
        expectedRoutes.put(
                """
                rawTempMappingFlash""",
                """
                initial_raw_temperature_when_flash""");
        expectedRoutes.put(
                """
                rawTintMapping""",
                """
                initial_raw_tint""");
        expectedRoutes.put("""
                rawTintMappingBySceneEV""",
                """
                pipeline_scene_ev_then_initial_raw_tint""");
        expectedRoutes.put(
                """
                rawTintMappingFlash""",
                """
                initial_raw_tint_when_flash""");
        expectedRoutes.put(
                """
                reflectionExposureLostByExposureValue""",
                """
                exposure_value""");
        expectedRoutes.put(
                """
                rolloffBySceneEV""",
                """
                pipeline_scene_ev""");
        expectedRoutes.put(
                """
                sampleAspectRatios""",
                """
                capture_aspect_ratio_exact_match""");
        expectedRoutes.put("""
                strengthByEV""",
                """
                pipeline_scene_ev""");
        expectedRoutes.put(
                """
                strengthByExposureValue""",
                """
                exposure_value""");
        expectedRoutes.put(
                """
                thresholdBySceneEV""",
                """
                pipeline_scene_ev""");
        expectedRoutes.put(
                """
                whiteBlendBySceneEV""",
                """
                pipeline_scene_ev""");
        expectedRoutes.put(
                """
                whitePlusBlackMinusMap""",
                """
                pipeline_scene_ev""");
        expectedRoutes.put(
                """
                whitePlusBlackMinusMapAfterCube""",
                """
                pipeline_scene_ev""");
        // The size check combined with the per-key check below makes the routing table match
        // exactly. The sizes are equal and every expected key holds its expected route, so no
        // extra key can exist.
        if (mapInputRouting.a.size() != expectedRoutes.size()) {
            throw catalogError(concatStrings(
                    recipeIdentifier,
                    " has unknown or missing map input routes"));
        }
        for (final Map.Entry<String, String> expected : expectedRoutes.entrySet()) {
            // optionalString returns null for a missing key, and null never equals the expected
            // route, so a missing key is reported as an unknown route for that key.
            if (expected.getValue().equals(optionalString(mapInputRouting, expected.getKey())) == false) {
                throw catalogError(concatStrings(
                        recipeIdentifier,
                        " has an unknown map route: ",
                        expected.getKey()));
            }
        }
        final I1.t_2 runtimeInputs =
                requireObjectField(
                        runtime,
                        """
                        runtimeInputs""",
                        """
                        runtime input declarations""");
        if (runtimeInputs.a.keySet().equals(RUNTIME_INPUTS) == false) {
            throw catalogError(concatStrings(
                            recipeIdentifier,
                            " has unknown or missing runtime inputs"));
        }
        // For each declared runtime input, the descriptor must be an object whose
        // runtimeContextKey is the input's own name.
        for (final String input : RUNTIME_INPUTS) {
            if (input.equals(
                    requireString(
                            requireObjectField(
                                    runtimeInputs,
                                    input,
                                    concatStrings(
                                            "runtime input descriptor ",
                                            input)),
                            """
                            runtimeContextKey"""))
                    == false) {
                throw catalogError(
                        concatStrings(
                                recipeIdentifier,
                                " reroutes runtime input ",
                                input));
            }
        }
        final I1.t_2 derivedInputs =
                requireObjectField(
                        runtime,
                        """
                        derivedInputs""",
                        """
                        derived inputs""");
        if (derivedInputs.a.keySet().equals(DERIVED_INPUTS) == false) {
            throw catalogError(concatStrings(
                    recipeIdentifier,
                    " has unknown or missing derived inputs"));
        }
        final I1.t_2 exposureDerivation =
                requireObjectField(
                        derivedInputs,
                        """
                        exposure_value""",
                        """
                        exposure-value derivation""");
        // Both policy strings describe the formula buildGraph uses to compute mergeBracket,
        // including the shortcut for equal bounds.
        requirePolicy(
                exposureDerivation,
                """
                expression""",
                """
                lower + (upper - lower) * ratio""");
        requirePolicy(
                exposureDerivation,
                """
                clampedBracketRule""",
                """
                whenLowerEqualsUpperReturnLowerRegardlessOfRatio""");
        final I1.t_2 generationDerivation =
                requireObjectField(
                        derivedInputs,
                        """
                        merge_bracket_generation_pair""",
                        """
                        generation-pair derivation""");
        requirePolicy(
                generationDerivation,
                """
                lookup""",
                """
                exactOpacityMapKeyAtLowerAndUpperGeneration""");
        // The value for a missing generation must be exactly 0.0. Any other number is rejected as
        // a changed identity.
        if (requireNumber(
                generationDerivation,
                """
                missingGenerationValue""")
                != 0.0d) {
            throw catalogError(concatStrings(
                    recipeIdentifier,
                    " changes missing-generation identity"));
        }
        requirePolicy(
                generationDerivation,
                """
                expression""",
                """
                lowerValue + (upperValue - lowerValue) * ratio""");
        requirePolicy(
                generationDerivation,
                """
                nonAdjacentBracketRule""",
                """
                blendOnlyBracketEndpoints""");
        // These three policies are the activation rules buildGraph applies per disposition:
        // required stages materialize, potential stages resolve their maps and then apply their
        // skip threshold, and disabled stages are skipped before resolution.
        final I1.t_2 activationContract =
                requireObjectField(
                        runtime,
                        """
                        activationContract""",
                        """
                        activation contract""");
        requirePolicy(
                activationContract,
                """
                required""",
                """
                alwaysMaterialize""");
        requirePolicy(
                activationContract,
                """
                potential""",
                """
                resolveSourceMapsThenApplySourceSkipThreshold""");
        requirePolicy(
                activationContract,
                """
                disabled""",
                """
                skipBeforeParameterResolutionAndResourceIO""");
        final I1.p_2 templates =
                requireArray(
                        definition,
                        """
                        recipe132OperationTemplates""",
                        """
                        operation templates""");
        // The count is checked before the per-template loop, so a short array fails here and never
        // reaches the pipelineSteps lookups by index below.
        if (templates.a.size() != OPERATION_COUNT) {
            throw catalogError(concatStrings(
                            recipeIdentifier,
                            " must contain exactly 29 operation templates"));
        }
        for (int index = 0; index < templates.a.size();
                ++index) {
            final I1.t_2 template =
                    requireObjectValue(templates.p(index), "operation template");
            final String stage =
                    requireString(template, stageKey());
            // Each template's order field must equal its array position, and its stage name must
            // equal pipelineSteps at that position. Together with the canonicalStageOrder check in
            // parseCatalog, this ties every profile to one shared order.
            if (requireInt(
                    template,
                    """
                    order""")
                    != index || NumericMaps.pipelineSteps.get(index)
                            .equals(stage)
                            == false) {
                throw catalogError(concatStrings(
                        recipeIdentifier,
                        " has a non-canonical stage at order ",
                        String.valueOf(index)));
            }
            final String disposition =
                    requireString(
                            template,
                            """
                            disposition""");
            if (DISPOSITIONS.contains(disposition)
                    == false) {
                throw catalogError(
                        concatStrings(
                                recipeIdentifier,
                                " has unknown disposition: ",
                                disposition));
            }
            final String operationType =
                    requireString(
                            template,
                            """
                            operationType""");
            if (OPERATION_TYPES.contains(operationType)
                    == false) {
                throw catalogError(
                        concatStrings(
                                recipeIdentifier,
                                " has unknown operation type: ",
                                operationType));
            }
            final I1.t_2 rule =
                    requireObjectField(
                            template,
                            """
                            activationRule""",
                            """
                            activation rule""");
            // The activation rule repeats the stage name. A rule copied onto the wrong stage fails
            // here.
            if (requireInt(
                    rule,
                    """
                    schemaVersion""")
                    != 1 || stage.equals(
                            requireString(
                                    rule,
                                    """
                                    stage""")
                    )
                    == false) {
                throw catalogError(concatStrings(
                        recipeIdentifier,
                        " has an invalid activation rule for ",
                        stage));
            }
            final String kind =
                    requireString(rule, kindKey());
            if (ACTIVATION_KINDS.contains(kind)
                    == false) {
                throw catalogError(concatStrings(
                        recipeIdentifier,
                        " has unknown activation kind: ",
                        kind));
            }
            // Required stages must use kind always and disabled stages must use kind never.
            // Potential stages may use any of the five kinds.
            if ("required".equals(disposition)
                    && "always".equals(kind)
                    == false) {
                throw catalogError(
                        concatStrings(
                                recipeIdentifier,
                                " required stage is not always active: ",
                                stage));
            }
            if ("disabled".equals(disposition)
                    && "never".equals(kind)
                    == false) {
                throw catalogError(
                        concatStrings(
                                recipeIdentifier,
                                " disabled stage is not statically skipped: ",
                                stage));
            }
        }
        return new CameraProfile(identity, sourceLayer, templates);
    }

    private static String stageKey() {
        return """
                stage""";
    }

    private static String kindKey() {
        return """
                kind""";
    }

    /**
     * Reads one activation factor for the sceneEVFactorPair rule. The map's reference must be
     * non-empty, an empty map yields emptyValue, and otherwise the map is interpolated at sceneEV.
     */
    public static double activationFactor(
            final I1.t_2 factorMap,
            final double sceneEV,
            final double emptyValue) throws IOException {
        if (requireString(
                factorMap,
                """
                sourceCatalogReference""")
                .isEmpty()) {
            throw catalogError(
                    """
                            activation factor reference is empty""");
        }
        final PromptState map =
                parseNumericMap(
                        factorMap.q("""
                                value"""));
        if (map.isEmpty()) {
            return emptyValue;
        }
        return map.interpolate(sceneEV);
    }

    /**
     * Returns null instead of failing when the value is absent or I1.s_2, when lower, upper or
     * ratio is missing, or when ratio lies outside [0, 1]. This lets buildGraph fall back to the
     * next source, so a ratio of 1.2 makes it try the default factor. A non-object value still
     * throws.
     */
    public static MergeRange parseFlashMergeFactor(
            final I1.q_2 value)
            throws IOException {
        if (value == null || value instanceof I1.s_2) {
            return null;
        }
        final I1.t_2 object =
                requireObjectValue(value, "flash merge factor");
        final Double lower = optionalNumber(object, "lower");
        final Double upper = optionalNumber(object, "upper");
        final Double ratio = optionalNumber(object, "ratio");
        if (lower == null
                || upper == null
                || ratio == null
                || ratio < 0d
                || ratio > 1d) {
            return null;
        }
        return new MergeRange(lower, upper, ratio);
    }

    /**
     * Turns a scene-EV-to-merge-level map into a bracket. At or below the first node both bounds
     * are the first level with ratio 0, and at or above the last node both are the last level with
     * ratio 1. Between nodes it returns the neighbouring levels and the fractional position. For
     * example, nodes {0→1, 4→3} at sceneEV 1 give (1, 3, 0.25), and mergeBracket is then 1.5.
     */
    public static MergeRange interpolateMergeLevel(
            final I1.q_2 mapValue,
            final double sceneEV)
            throws IOException {
        if (mapValue == null || mapValue instanceof I1.s_2) {
            return null;
        }
        final PromptState map = parseNumericMap(mapValue);
        if (map.isEmpty()) {
            return null;
        }
        final double[] previous = (double[]) map.primary;
        final java.util.ArrayList<double[]> pairs = new java.util.ArrayList<>(previous.length);
        for (int i = 0; i < previous.length; ++i) {
            pairs.add(new double[]{previous[i], ((double[]) map.secondary)[i]});
        }
        pairs.sort(Comparator.comparingDouble(pair -> pair[0]));
        if (sceneEV <= pairs.get(0)[0]) {
            // pair[0] is taken from the map's primary array (scene nodes) and pair[1] from its
            // secondary array (merge levels), so the list is sorted by scene node. The span check
            // below turns two equal scene nodes into a catalog error instead of a division by
            // zero.
            return new MergeRange(pairs.get(0)[1], pairs.get(0)[1], 0d);
        }
        final int last = pairs.size() - 1;
        if (sceneEV >= pairs.get(last)[0]) {
            return new MergeRange(pairs.get(last)[1], pairs.get(last)[1], 1d);
        }
        // Finds the first pair whose upper node is at or above sceneEV. The early exits above
        // guarantee sceneEV lies strictly between the first and last nodes at this point.
        for (int i = 0; i < last; ++i) {
            final double[] lowerPair = pairs.get(i);
            final double[] upperPair = pairs.get(i + 1);
            if ((sceneEV > upperPair[0]) == false) {
                final double span = upperPair[0] - lowerPair[0];
                if ((span > 0d) == false) {
                    throw catalogError(
                            """
                                    Reference merge-level scene nodes must increase""");
                }
                return new MergeRange(
                        lowerPair[1],
                        upperPair[1],
                        (sceneEV - lowerPair[0]) / span);
            }
        }
        return null;
    }

    /**
     * Returns null when the key is absent, is I1.s_2 or holds an empty map. Otherwise it returns
     * the map interpolated at factor, which is either sceneEV or mergeBracket depending on the
     * caller.
     */
    public static Double optionalScaledValue(
            final I1.t_2 parameters,
            final String key,
            final double factor)
            throws IOException {
        final PromptState map =
                optionalNumericMap(parameters, key);
        if (map == null || map.isEmpty()) {
            return null;
        }
        return map.interpolate(factor);
    }

    /**
     * Adds the resolved scalar next to the source map and leaves the map in place. Nothing is
     * written when the map yields no value, so a later check may find the scalar key absent.
     */
    public static void putResolvedScaled(
            final I1.t_2 parameters,
            final String sourceKey,
            final String resolvedKey,
            final double factor)
            throws IOException {
        final Double value =
                optionalScaledValue(
                        parameters,
                        sourceKey,
                        factor);
        if (value != null) {
            parameters.n(resolvedKey, value);
        }
    }

    // Trims the name and drops a trailing .png, .jpg or .jpeg extension.
    public static String normalizeResourceName(
            final String name) {
        // A null name becomes the empty string, which border asset collection rejects. The suffix
        // test ignores case but keeps the original case of the stem, so " Frame.JPEG " becomes
        // "Frame".
        if (name == null) {
            return "";
        }
        final String trimmed = name.trim();
        final String lower = trimmed.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".png") && !lower.endsWith(".jpg")) {
            return lower.endsWith(".jpeg")
                    ? trimmed.substring(0, trimmed.length() - 5)
                    : trimmed;
        }
        return trimmed.substring(0, trimmed.length() - 4);
    }

    /**
     * Null passes through unchanged. A non-finite value raises IllegalArgumentException, not the
     * IOException used by the catalog helpers.
     */
    public static Double requireFiniteBoxed(
            final Double value,
            final String field) {
        if (value == null) {
            return null;
        }
        requireFinite(value.doubleValue(), field);
        return value;
    }

    /**
     * Returns true for the first listed key whose numeric value strictly exceeds the threshold in
     * magnitude. Absent keys are ignored. With threshold 0 any nonzero value counts, while a value
     * equal to the threshold does not.
     */
    public static boolean anyAbsExceeds(
            final I1.t_2 parameters,
            final double threshold,
            final String... keys)
            throws IOException {
        for (final String key : keys) {
            final Double value = optionalNumber(parameters, key);
            if (value != null && Math.abs(value.doubleValue()) > threshold) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads and validates a template's candidateResources. An absent or empty array yields an
     * empty list. Each entry must be an object with a known kind and format, non-empty logicalName
     * and bundlePath, and dimensions and path that fit the kind.
     */
    public static List<CandidateResource> candidateResources(
            final I1.t_2 template)
            throws IOException {
        final I1.p_2 values =
                optionalArray(
                        template,
                        """
                        candidateResources""");
        if (values == null || values.a.size() == 0) {
            return List.of();
        }
        final java.util.ArrayList<CandidateResource> resources =
                new java.util.ArrayList<>(values.a.size());
        for (final Object element : values.a) {
            final I1.t_2 item =
                    requireObjectValue((I1.q_2) element, "candidate resource");
            final String kind =
                    requireString(item, """
                            kind""");
            final String logicalName =
                    requireString(
                            item,
                            """
                            logicalName""");
            final String bundlePath =
                    requireString(
                            item,
                            """
                            bundlePath""");
            final String format =
                    requireString(
                            item,
                            """
                            format""");
            if (RESOURCE_KINDS.contains(kind)
                    == false
                    || IMAGE_FORMATS.contains(format)
                    == false
                    || logicalName.isEmpty()
                    || bundlePath.isEmpty()) {
                throw catalogError("""
                        candidate resource identity is invalid""");
            }
            final Integer declared =
                    optionalPositiveInt(
                            item,
                            """
                            declaredDimension""");
            final Integer effective =
                    optionalPositiveInt(
                            item,
                            """
                            effectiveDimension""");
            final boolean lut = "colorLUT".equals(kind);
            // LUTs need both dimensions and a cube or haldPNG format. Textures must have neither
            // dimension and a png or jpg format. Paths must start with Recipe132/, must not end in
            // a slash, and must not contain a backslash or /../.
            if ((lut
                    ? declared == null || effective == null
                    : declared != null || effective != null)
                            || (lut ? "cube".equals(format) == false && "haldPNG".equals(format) == false
                    : "png".equals(format) == false && "jpg".equals(format) == false)
                            || bundlePath.startsWith("Recipe132/") == false
                            || bundlePath.endsWith("/")
                            || bundlePath.contains("\\")
                            || bundlePath.contains("/../")) {
                throw catalogError("""
                        candidate resource path or decode contract is invalid""");
            }
            // The resolved path adds a kind folder in front of the bundle path. For example,
            // Recipe132/X.cube as a colorLUT becomes LUTs/Recipe132/X.cube.
            resources.add(
                    new CandidateResource(
                            kind,
                            logicalName,
                            bundlePath,
                            (lut ? "LUTs/" : "Textures/").concat(
                                    bundlePath),
                            format,
                            declared,
                            effective));
        }
        return resources;
    }

    /**
     * Linear scan that returns the first item with the given stage name, or null. buildGraph uses
     * it to confirm the required canonical stages were materialized.
     */
    public static ItemDescriptor findStageByName(
            final String identifier,
            final java.util.ArrayList<ItemDescriptor> items) {
        for (final ItemDescriptor item : items) {
            if (identifier.equals(item.name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Collects the canonicalStageOrder strings in order. The count is checked before each read, so
     * a 30th entry throws while 29 are accepted. Length and content are compared with
     * pipelineSteps by the caller.
     */
    public static ArrayList<String> parseStageOrder(
            final Q1.a_2 json)
            throws IOException {
        final ArrayList<String> stages = new ArrayList<>();
        json.b();
        while (json.j()) {
            if (stages.size() >= OPERATION_COUNT) {
                throw catalogError(
                        """
                                canonical stage count exceeds 29""");
            }
            stages.add(json.u());
        }
        json.f();
        return stages;
    }

    /**
     * Unlike most helpers, this one tolerates a null object. A missing or I1.s_2 field gives null,
     * and a value whose payload is not a String is rejected.
     */
    public static String optionalString(
            final I1.t_2 object,
            final String field)
            throws IOException {
        if (object == null || object.a.containsKey(field) == false
                || object.q(field) instanceof I1.s_2) {
            return null;
        }
        final I1.q_2 value = object.q(field);
        if (!(value instanceof I1.v_2)
                || !(value.i().a instanceof String)) {
            throw catalogError(
                    concatStrings(
                            field,
                            " must be a string"));
        }
        return value.k();
    }

    /**
     * Accepts only numeric payloads and rejects NaN and infinities. Callers therefore get either
     * null or a finite number.
     */
    public static Double optionalNumber(
            final I1.t_2 object,
            final String field)
            throws IOException {
        if (object.a.containsKey(field) == false
                || object.q(field) instanceof I1.s_2) {
            return null;
        }
        final I1.q_2 value = object.q(field);
        if (!(value instanceof I1.v_2)
                || !(value.i().a instanceof Number)) {
            throw catalogError(
                    concatStrings(
                            field,
                            " must be numeric"));
        }
        final double result = value.d();
        if (Double.isFinite(result) == false) {
            throw catalogError(
                    concatStrings(
                            field,
                            " must be finite"));
        }
        return result;
    }

    /**
     * Absent means null. A present value must pass requireInt and be at least 1, so 0 is an error
     * rather than absent.
     */
    public static Integer optionalPositiveInt(
            final I1.t_2 object,
            final String field)
            throws IOException {
        if (object.a.containsKey(field) == false
                || object.q(field) instanceof I1.s_2) {
            return null;
        }
        final int value = requireInt(object, field);
        if (value <= 0) {
            throw catalogError(concatStrings(field, " must be positive"));
        }
        return value;
    }

    /**
     * A missing field is an error here. buildGraph uses this for the matched flag on each source
     * activation condition.
     */
    private static boolean requireBoolean(
            final I1.t_2 object,
            final String field)
            throws IOException {
        if (object.a.containsKey(field) == false
                || object.q(field) instanceof I1.s_2) {
            throw catalogError(concatStrings("missing boolean: ", field));
        }
        final I1.q_2 value = object.q(field);
        if (!(value instanceof I1.v_2)
                || !(value.i().a instanceof Boolean)) {
            throw catalogError(concatStrings(field, " must be boolean"));
        }
        return value.c();
    }

    /**
     * The value must be numeric, its double form must equal its long form, and it must fit in an
     * int. A failure in the conversion itself is reported as non-integral.
     */
    public static int requireInt(
            final I1.t_2 object,
            final String field)
            throws IOException {
        if (object.a.containsKey(field) == false
                || object.q(field) instanceof I1.s_2) {
            throw catalogError(
                    concatStrings("missing integer: ",
                            field));
        }
        final I1.q_2 value = object.q(field);
        if (!(value instanceof I1.v_2)
                || !(value.i().a instanceof Number)) {
            throw catalogError(
                    concatStrings(
                            field,
                            " must be numeric"));
        }
        final long integral;
        try {
            integral = value.j();
            if (value.d() != integral) {
                throw catalogError(
                        concatStrings(
                                field,
                                " must be integral"));
            }
        } catch(final NumberFormatException error) {
            throw wrapCatalogError(
                    error,
                    concatStrings(field, " must be integral"));
        }
        if (integral < Integer.MIN_VALUE
                || integral > Integer.MAX_VALUE) {
            throw catalogError(
                    concatStrings(
                            field,
                            " is outside integer range"));
        }
        return (int) integral;
    }

    /**
     * Walks arrays and objects recursively and adds the normalized value of every assetName key it
     * finds. Such keys are not descended into. Other scalar values are ignored. An assetName that
     * normalizes to empty, such as ".png", is an error.
     */
    public static void collectBorderAssets(
            final I1.q_2 value,
            final LinkedHashSet<String> assets)
            throws IOException {
        if (value == null || value instanceof I1.s_2) {
            return;
        }
        if (value instanceof I1.p_2) {
            for (final Object child : value.g().a) {
                collectBorderAssets((I1.q_2) child, assets);
            }
            return;
        }
        if (value instanceof I1.t_2) {
            for (final Object item : value.h().a.entrySet()) {
                    final Map.Entry property = (Map.Entry) item;
                    if ("""
                            assetName""".equals(property.getKey())) {
                        final I1.q_2 asset = (I1.q_2) property.getValue();
                        if (!(asset instanceof I1.v_2)
                                || !(asset.i().a instanceof String)) {
                            throw catalogError(
                                    """
                                    Reference border assetName must be a string""");
                        }
                        final String normalized =
                                normalizeResourceName(asset.k());
                        if (normalized.isEmpty()) {
                            throw catalogError(
                                    """
                                    Reference border assetName is empty""");
                        }
                        assets.add(normalized);
                    } else {
                        collectBorderAssets((I1.q_2) property.getValue(), assets);
                    }
                }
        }
    }

    /**
     * A missing field reports the caller's description. A present field of the wrong type is
     * reported by requireObjectValue under the field name.
     */
    public static I1.t_2 requireObjectField(
            final I1.t_2 object,
            final String field,
            final String description)
            throws IOException {
        final I1.t_2 value =
                optionalObject(object, field);
        if (value == null) {
            throw catalogError(
                    concatStrings("missing ",
                            description));
        }
        return value;
    }

    /**
     * Throws IllegalArgumentException rather than a catalog IOException. Callers that need a
     * catalog error wrap it.
     */
    public static void requireFinite(
            final double value,
            final String field) {
        if (Double.isFinite(value) == false) {
            throw new IllegalArgumentException(
                    concatStrings(
                            field,
                            " must be finite"));
        }
    }

    /**
     * Resolves a date-print stage into parameters and glyph resources. It picks the style named by
     * defaultStyleID, checks that the requested format exists and that the placement fits the
     * style, formats the text from a calendar, maps each character to a glyph PNG path and matches
     * those paths against the template's candidates.
     */
    public static PromptState buildDatePrint(
            final I1.t_2 template,
            final String placement,
            final PipelineSettings settings)
            throws IOException {
        final I1.t_2 parameters =
                stageParameters(template, true);
        final String styleID =
                requireString(parameters, """
                defaultStyleID""");
        final I1.p_2 stylesArray =
                requireArray(parameters, """
                styles""", """
                date-print styles""");
        I1.t_2 style = null;
        for (final Object candidate : stylesArray.a) {
            final I1.t_2 value = requireObjectValue((I1.q_2) candidate, "date-print style");
            if (styleID.equals(requireString(value, """
                    styleID"""))) {
                if (style != null) {
                    throw catalogError(
                            """
                                    duplicate Reference date-print style""");
                }
                style = value;
            }
        }
        // The selected style must be unique and its printerName must equal its styleID.
        if (style == null || styleID.equals(requireString(style, """
                printerName""")) == false) {
            throw catalogError(
                    """
                            selected Reference date-print style is unavailable""");
        }
        final String format =
                settings.dateFormat;
        boolean formatSelected = false;
        // The format is accepted when at least one option's format string ends with "." followed
        // by the requested format. For example, format a matches an option ending in ".a".
        for (final Object option : requireArray(style, """
                options""", """
                date-print format options""").a) {
            formatSelected |= requireString(
                    requireObjectValue((I1.q_2) option, "date-print option"), """
                    format""").endsWith(concatStrings("""
                    .""", format));
        }
        if (formatSelected == false) {
            throw catalogError(
                    """
                            selected Reference date-print format is unavailable""");
        }
        // CCD12 styles belong at the datePrint stage. Every other style belongs at
        // preLUTDatePrint.
        final String expectedPlacement =
                "CCD12".equals(styleID) ? """
                datePrint""" : """
                preLUTDatePrint""";
        if (expectedPlacement.equals(placement) == false) {
            throw catalogError(
                    """
                            Reference date-print placement does not match its style""");
        }
        // The timestamp is built from constant zeros through overflow-checked arithmetic, so the
        // calendar is set to the epoch instant in GMT. The same zeros are written as unixSeconds
        // and as the time-zone offset below.
        final long unixSeconds;
        try {
            unixSeconds =
                    Math.addExact(
                            0L,
                            Math.multiplyExact(0, 60L));
        } catch(final
                ArithmeticException error) {
            throw wrapCatalogError(
                    error,
                    """
                            Reference date-print timestamp overflows""");
        }
        final Calendar calendar =
                Calendar.getInstance(TimeZone.getTimeZone("""
                        GMT"""), Locale.US);
        try {
            calendar.setTimeInMillis(
                    Math.multiplyExact(
                            unixSeconds,
                            1000L));
        } catch(final
                ArithmeticException error) {
            throw wrapCatalogError(
                    error,
                    """
                            Reference date-print timestamp overflows""");
        }
        final int year = calendar.get(Calendar.YEAR);
        final int month =
                calendar.get(Calendar.MONTH) + 1;
        final int day =
                calendar.get(Calendar.DAY_OF_MONTH);
        final int hour =
                calendar.get(Calendar.HOUR_OF_DAY);
        final int minute =
                calendar.get(Calendar.MINUTE);
        // Each style has its own layouts. T3 uses year-month-day, month-day-year or
        // hour-minute-day. U2 uses the same orders with two-digit years (year % 100) and
        // day-hour-minute for format c. CCD12 uses a full date with a time after a double space,
        // or just the date. Other pairs are unsupported.
        final String text;
        if ("T3".equals(styleID)) {
            if ("a".equals(format)) {
                text =
                        String.format(
                                Locale.US,
                                """
                                        %04d %d %d""",
                                year, month, day);
            } else if ("b".equals(format)) {
                text =
                        String.format(
                                Locale.US,
                                """
                                        %d %d %04d""",
                                month, day, year);
            } else if ("c".equals(format)) {
                text =
                        String.format(
                                Locale.US,
                                """
                                        %02d %02d %d""",
                                hour, minute, day);
            } else {
                throw catalogError(
                        """
                                unsupported Reference date-print style or format""");
            }
        } else if ("U2".equals(styleID)) {
            if ("a".equals(format)) {
                text =
                        String.format(
                                Locale.US,
                                """
                                        %02d %d %d""",
                                year % 100,
                                month,
                                day);
            } else if ("b".equals(format)) {
                text =
                        String.format(
                                Locale.US,
                                """
                                        %d %d %02d""",
                                month,
                                day,
                                year % 100);
            } else if ("c".equals(format)) {
                text =
                        String.format(
                                Locale.US,
                                """
                                        %d %02d %02d""",
                                day, hour, minute);
            } else {
                throw catalogError(
                        """
                                unsupported Reference date-print style or format""");
            }
        } else if ("CCD12".equals(styleID)) {
            if ("a".equals(format)) {
                text =
                        String.format(
                                Locale.US,
                                """
                                        %04d %02d %02d  %02d %02d""",
                                year,
                                month,
                                day,
                                hour,
                                minute);
            } else if ("b".equals(format)) {
                text =
                        String.format(
                                Locale.US,
                                """
                                        %04d %02d %02d""",
                                year,
                                month,
                                day);
            } else {
                throw catalogError(
                        """
                                unsupported Reference date-print style or format""");
            }
        } else {
            throw catalogError(
                    """
                            unsupported Reference date-print style or format""");
        }
        final Set<String> wanted =
                new LinkedHashSet<>();
        // Each character becomes one glyph path. Spaces are skipped for CCD12 but map to a Space
        // PNG for T3 and U2. Digits map to numbered PNGs. A character with no mapping fails.
        // Because wanted is a LinkedHashSet, a repeated character yields one path. For example, T3
        // text "1 2" gives the paths for 1, Space and 2.
        for (int index = 0; index < text.length();
                ) {
            final String glyph =
                    text.substring(
                            index, index + 1);
            if (!"CCD12".equals(styleID) || !" ".equals(glyph)) {
                final boolean digit =
                        glyph.length() == 1
                                && Character.isDigit(
                                        glyph.charAt(0));
                final String path;
                if ("T3".equals(styleID)) {
                    path =
                            digit
                                    ? """
                                    Recipe132/DatePrint/T3/T3_Date_""" +
                                    glyph + ".png"
                                    : ":".equals(glyph)
                                            ? """
                                            Recipe132/DatePrint/T3/T3_Date_Colon.png"""
                                            : " ".equals(glyph)
                                                    ? """
                                                    Recipe132/DatePrint/T3/T3_Date_Space.png"""
                                                    : null;
                } else if ("U2".equals(styleID)) {
                    path =
                            digit
                                    ? """
                                    Recipe132/DatePrint/U2P/U2P_Date_""" +
                                    glyph + ".png"
                                    : ":".equals(glyph)
                                            ? """
                                            Recipe132/DatePrint/U2P/U2P_Date_Colon.png"""
                                            : "'".equals(glyph)
                                                    ? """
                                                    Recipe132/DatePrint/U2P/U2P_Date_Quotes.png"""
                                                    : " ".equals(glyph)
                                                            ? """
                                                            Recipe132/DatePrint/U2P/U2P_Date_Space.png"""
                                                            : null;
                } else {
                    path =
                            "CCD12".equals(styleID)
                                    ? digit
                                            ? """
                                            Recipe132/DatePrint/CCD12/CCD12_Date_""" +
                                            glyph + ".png"
                                            : ":".equals(glyph)
                                                    ? """
                                                    Recipe132/DatePrint/CCD12/CCD12_Date_Colon.png"""
                                                    : "/".equals(glyph)
                                                            ? """
                                                            Recipe132/DatePrint/CCD12/CCD12_Date_Oblique.png"""
                                                            : null
                                    : null;
                }
                if (path == null) {
                    throw catalogError(
                            """
                                    Reference date-print text references an unsupported glyph""");
                }
                wanted.add(path);
            }
            ++index;
        }
        // Candidates whose bundle path is among the wanted glyphs must be PNG textures. The found
        // set must equal the wanted set, so every glyph needs a resource, while unrelated
        // candidates are ignored.
        final List<CandidateResource> resources =
                new java.util.ArrayList<>(wanted.size());
        final Set<String> found =
                new LinkedHashSet<>();
        for (final CandidateResource candidate : candidateResources(template)) {
            if (wanted.contains(candidate.bundlePath) == false) {
                continue;
            }
            if ("texture".equals(candidate.kind)
                    == false
                    || "png".equals(candidate.format) == false) {
                throw catalogError(
                        """
                                Reference date glyph is not a PNG texture""");
            }
            resources.add(candidate);
            found.add(candidate.bundlePath);
        }
        if (found.equals(wanted) == false) {
            throw catalogError(
                    """
                            Reference date glyph resources do not match the resolved text""");
        }
        // The resolved parameters add the chosen style as stylePreset, the format, zeroed time
        // fields, the final text and the glyph paths in first-use order.
        final I1.t_2 resolved =
                parameters.a();
        resolved.l(
                style.a(),
                """
                stylePreset""");
        resolved.o("""
                format""", format);
        resolved.n("""
                unixSeconds""", 0L);
        resolved.n("""
                timeZoneOffsetMinutes""", 0);
        resolved.n("""
                yearOverride""", 0);
        resolved.n("""
                orientation""", 0);
        resolved.o("""
                resolvedText""", text);
        final I1.p_2 resolvedPaths =
                new I1.p_2();
        for (final String path : wanted) {
            resolvedPaths.n(path);
        }
        resolved.l(
                resolvedPaths,
                """
                resolvedGlyphPaths""");
        return new PromptState(resolved, resources);
    }

    /**
     * Reads template.parameters.value. If either level is absent the result is null, which becomes
     * an error only when required is true.
     */
    public static I1.t_2 stageParameters(
            final I1.t_2 template,
            final boolean required)
            throws IOException {
        final I1.t_2 parameters =
                optionalObject(
                        template,
                        """
                        parameters""");
        final I1.t_2 value =
                parameters == null
                        ? null
                        : optionalObject(
                                parameters,
                                """
                                value""");
        if (required && value == null) {
            throw catalogError("""
                    required stage parameters are missing""");
        }
        return value;
    }

    /**
     * Reads a $dictionary array of {key, value} records into parallel key and value arrays sorted
     * by ascending key. A repeated key keeps its last value. For example, records (2, 0.4), (0,
     * 0.1), (2, 0.6) give keys [0, 2] and values [0.1, 0.6]. An empty array gives an empty map,
     * which callers treat as no value.
     */
    public static PromptState parseNumericMap(
            final I1.q_2 value)
            throws IOException {
        final I1.p_2 dictionary =
                requireArray(
                        requireObjectValue(value, "$dictionary map"),
                        """
                        $dictionary""",
                        """
                        numeric map records""");
        final TreeMap<Double, Double> ordered =
                new TreeMap<>();
        for (final Object item : dictionary.a) {
            final I1.t_2 record =
                    requireObjectValue((I1.q_2) item, "numeric map record");
            final double key =
                    requireNumber(
                            record,
                            """
                            key""");
            final double mapped =
                    requireNumber(
                            record,
                            """
                            value""");
            ordered.put(key, mapped);
        }
        final double[] keys =
                new double[ordered.size()];
        final double[] values =
                new double[ordered.size()];
        int index = 0;
        for (final Map.Entry<Double, Double> entry : ordered.entrySet()) {
            keys[index] = entry.getKey();
            values[index] = entry.getValue();
            ++index;
        }
        return new PromptState(keys, values);
    }

    /**
     * Absent or I1.s_2 gives null. A present value must be a well-formed $dictionary map,
     * otherwise parseNumericMap throws.
     */
    public static PromptState optionalNumericMap(
            final I1.t_2 object,
            final String field)
            throws IOException {
        if (object.a.containsKey(field) == false
                || object.q(field) instanceof I1.s_2) {
            return null;
        }
        return parseNumericMap(object.q(field));
    }

    /**
     * Turns the null from optionalArray into a catalog error naming the description.
     */
    public static I1.p_2 requireArray(
            final I1.t_2 object,
            final String field,
            final String description)
            throws IOException {
        final I1.p_2 value =
                optionalArray(object, field);
        if (value == null) {
            throw catalogError(
                    concatStrings("missing ",
                            description));
        }
        return value;
    }

    /**
     * Like optionalString, this tolerates a null object. A present value that is not an I1.p_2 is
     * rejected.
     */
    public static I1.p_2 optionalArray(
            final I1.t_2 object,
            final String field)
            throws IOException {
        if (object == null || object.a.containsKey(field) == false
                || object.q(field) instanceof I1.s_2) {
            return null;
        }
        final I1.q_2 value = object.q(field);
        if (!(value instanceof I1.p_2)) {
            throw catalogError(
                    concatStrings(
                            field,
                            " must be an array"));
        }
        return value.g();
    }

    /**
     * Turns an absent number into a catalog error. Non-finite values have already been rejected by
     * optionalNumber.
     */
    public static double requireNumber(
            final I1.t_2 object,
            final String field)
            throws IOException {
        final Double value =
                optionalNumber(object, field);
        if (value == null) {
            throw catalogError(
                    concatStrings("missing number: ",
                            field));
        }
        return value;
    }

    /**
     * A present value of the wrong type is rejected through requireObjectValue with the field name
     * as its description.
     */
    public static I1.t_2 optionalObject(
            final I1.t_2 object,
            final String field)
            throws IOException {
        if (object.a.containsKey(field) == false
                || object.q(field) instanceof I1.s_2) {
            return null;
        }
        return requireObjectValue(object.q(field), field);
    }

    /**
     * The \s escape keeps the trailing space, so the message reads "missing string: " followed by
     * the field name.
     */
    public static String requireString(
            final I1.t_2 object,
            final String field)
            throws IOException {
        final String value =
                optionalString(object, field);
        if (value == null) {
            throw catalogError(
                    concatStrings("""
                                    missing string:\s""",
                                    field));
        }
        return value;
    }

    /**
     * Rejects null and any value that is not an I1.t_2, naming the description in the message.
     */
    public static I1.t_2 requireObjectValue(
            final I1.q_2 value,
            final String description)
            throws IOException {
        if (value == null || !(value instanceof I1.t_2)) {
            throw catalogError(
                    concatStrings(
                            description,
                            " must be an object"));
        }
        return value.h();
    }

    /**
     * The comparison is exact and case-sensitive. A missing field fails in requireString before
     * the comparison.
     */
    public static void requirePolicy(
            final I1.t_2 object,
            final String field,
            final String expected)
            throws IOException {
        final String actual =
                requireString(object, field);
        if (expected.equals(actual) == false) {
            throw catalogError(
                    concatStrings("""
                                    unknown policy for\s""",
                                    field, ": ", actual));
        }
    }

    /**
     * Keeps the given order and drops duplicates. The unmodifiable wrapper blocks changes through
     * the returned set.
     */
    public static Set<String> orderedSetOf(
            final String... values) {
        return Collections.unmodifiableSet(
                new LinkedHashSet<>(Arrays.asList(values)));
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw catalogError(...),
     * which lets the compiler see that the branch ends. All messages share one prefix.
     */
    public static IOException catalogError(
            final String message) {
        return new IOException(
                concatStrings(
                        "Invalid Reference 1.3.2 runtime catalog: ",
                        message));
    }

    /**
     * Same prefix as catalogError, with the runtime exception kept as the cause.
     */
    public static IOException wrapCatalogError(
            final RuntimeException cause,
            final String message) {
        return new IOException(
                concatStrings(
                        "Invalid Reference 1.3.2 runtime catalog: ",
                        message),
                cause);
    }

    /**
     * Joins the pieces in order through one StringBuilder. It serves the error messages built
     * throughout the class.
     */
    private static String concatStrings(String... pieces) {
        StringBuilder sb = new StringBuilder(96);
        for (String piece : pieces) sb.append(piece);
        return sb.toString();
    }

}
