/*
 * Supplies, as an AnnotationDatabase subclass, a precomputed index of injection points. For each
 * annotation name it records which classes carry that annotation on which fields. It also lists
 * the classes that have any injection point and a set of type names. Each fill method receives a
 * collection made by its caller and only adds to it or leaves it as it is. None returns a value,
 * and the class keeps no state between calls. Every entry is a plain string literal, so the
 * compiler never checks it against the classes or fields it names.
 */
package tv.dalvorio.dalvorio;

import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

/**
 * Has no fields, so every call rebuilds its entries from the literals below. Calling a fill method
 * twice on the same collection gives the same contents as calling it once.
 */
public class AnnotationDatabaseImpl extends AnnotationDatabase {
    /**
     * Outer keys are annotation class names, inner keys are class binary names, and values are
     * field names. For example,
     * get("roboguice.inject.InjectView").get("tv.dalvorio.dalvorio.activity.EditActivity") yields
     * mFxProgressBar, mCbMotionEst, mTvHint and mTvPreview after this call. A null argument fails
     * with NullPointerException at the first get. The five annotation blocks hold 42 class entries
     * across 27 distinct classes.
     */
    public void fillAnnotationClassesAndFieldsNames(
            HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToFieldSet) {

        // InjectExtra Annotations...
        String key0 = "roboguice.inject.InjectExtra";
        // Reuses any inner map the caller already stored under this annotation, so entries for
        // classes not named here survive. Only a missing map is created and stored.
        Map<String, Set<String>> value0 = mapAnnotationToMapClassWithInjectionNameToFieldSet.get(key0);
        if (value0 == null) {
            value0 = new HashMap<String, Set<String>>();
            // Storing the reference now is enough: later puts into value0 change the same map
            // object the outer map holds.
            mapAnnotationToMapClassWithInjectionNameToFieldSet.put(key0, value0);
        }

        // InjectExtra: UploadActivity Class Annotations...
        String key1 = "tv.dalvorio.dalvorio.activity.UploadActivity";
        // Each class gets a fresh set, and value0.put stores it under the class name, replacing
        // rather than merging any set the caller had there. If the caller had mapped
        // UploadActivity to {x}, only the ten names below remain after this call.
        Set<String> value1 = new HashSet<String>();
        value1.add("mBuildPath");
        value1.add("mOverlayDelayUs");
        value1.add("mVidRaw");
        value1.add("mSourceUrl");
        value1.add("mVolumeSource");
        value1.add("mVolumeEffect");
        value1.add("mSourcePath");
        value1.add("mAudSource");
        value1.add("mAudEffect");
        value1.add("mDurationMs");
        value0.put(key1, value1);

        // InjectExtra: NicknameActivity Class Annotations...
        String key2 = "tv.dalvorio.dalvorio.activity.NicknameActivity";
        Set<String> value2 = new HashSet<String>();
        value2.add("mAvatarUrl");
        value2.add("mDefaultUserName");
        value0.put(key2, value2);

        // InjectExtra: TrimActivity Class Annotations...
        String key3 = "tv.dalvorio.dalvorio.activity.TrimActivity";
        Set<String> value3 = new HashSet<String>();
        value3.add("mVideoPath");
        value0.put(key3, value3);

        // InjectExtra: FXDescActivity Class Annotations...
        String key4 = "tv.dalvorio.dalvorio.activity.FXDescActivity";
        Set<String> value4 = new HashSet<String>();
        value4.add("mFxTitle");
        value0.put(key4, value4);

        // InjectExtra: MergeActivity Class Annotations...
        String key5 = "tv.dalvorio.dalvorio.activity.MergeActivity";
        Set<String> value5 = new HashSet<String>();
        // Names are matched as exact strings. Renaming isMotionEstEnabled or any other listed
        // field in its class without changing it here leaves an entry for a name that no longer
        // exists.
        value5.add("isMotionEstEnabled");
        value5.add("mSourceHeight");
        value5.add("mSourceCrop");
        value5.add("mSourceWidth");
        value5.add("mOverlayRotation");
        // mOverlayDelayUs is also listed for UploadActivity and SoundActivity. Each class owns its
        // own set, so a name shared across classes causes no conflict.
        value5.add("mOverlayDelayUs");
        value5.add("mOverlayScale");
        value5.add("mOverlayTranslateRelX");
        value5.add("mOverlayTranslateRelY");
        value5.add("mSourceFlipRGB");
        value5.add("mSourcePath");
        value0.put(key5, value5);

        // InjectExtra: SoundActivity Class Annotations...
        String key6 = "tv.dalvorio.dalvorio.activity.SoundActivity";
        Set<String> value6 = new HashSet<String>();
        value6.add("mBuildPath");
        value6.add("mVidRenderRaw");
        value6.add("mOverlayDelayUs");
        value6.add("mAudSource");
        value6.add("mAudEffect");
        value6.add("mDurationMs");
        value6.add("mVidRenderMuxed");
        value0.put(key6, value6);

        // InjectExtra: MainActivity Class Annotations...
        String key7 = "tv.dalvorio.dalvorio.activity.MainActivity";
        Set<String> value7 = new HashSet<String>();
        value7.add("mSwitchToMyFrag");
        value0.put(key7, value7);

        // InjectExtra: FxListActivity Class Annotations...
        String key8 = "tv.dalvorio.dalvorio.activity.FxListActivity";
        Set<String> value8 = new HashSet<String>();
        value8.add("mCatTitle");
        value0.put(key8, value8);

        // InjectExtra: EditActivity Class Annotations...
        String key9 = "tv.dalvorio.dalvorio.activity.EditActivity";
        Set<String> value9 = new HashSet<String>();
        value9.add("mSourceHeight");
        value9.add("mSourceWidth");
        value9.add("mSourceFlipRGB");
        value9.add("mSourcePath");
        value9.add("mCrop");
        value0.put(key9, value9);

        // InjectFragment Annotations...
        String key10 = "roboguice.inject.InjectFragment";
        // Same get-or-create step as for InjectExtra. This annotation ends up with a single class
        // entry.
        Map<String, Set<String>> value10 = mapAnnotationToMapClassWithInjectionNameToFieldSet.get(key10);
        if (value10 == null) {
            value10 = new HashMap<String, Set<String>>();
            mapAnnotationToMapClassWithInjectionNameToFieldSet.put(key10, value10);
        }

        // InjectFragment: UploadActivity Class Annotations...
        String key11 = "tv.dalvorio.dalvorio.activity.UploadActivity";
        // UploadActivity is keyed again, but in the InjectFragment inner map, so its InjectExtra
        // set above is untouched. One class can hold entries under several annotations:
        // UploadActivity has three, EditActivity has three.
        Set<String> value11 = new HashSet<String>();
        value11.add("mFragCoverChooser");
        value10.put(key11, value11);

        // @Inject Annotations...
        String key12 = "com.google.inject.Inject";
        // This key is com.google.inject.Inject rather than one of the roboguice.inject
        // annotations. It is listed for nine classes, three of them outside the activity and
        // fragment packages.
        Map<String, Set<String>> value12 = mapAnnotationToMapClassWithInjectionNameToFieldSet.get(key12);
        if (value12 == null) {
            value12 = new HashMap<String, Set<String>>();
            mapAnnotationToMapClassWithInjectionNameToFieldSet.put(key12, value12);
        }

        // @Inject: SegmentVideoEncoder Class Annotations...
        String key13 = "tv.dalvorio.dalvorio.codec.SegmentVideoEncoder";
        // Classes from the codec and utils packages are indexed exactly like activities. The table
        // does not depend on a class's package.
        Set<String> value13 = new HashSet<String>();
        value13.add("mSharedPreferences");
        value12.put(key13, value13);

        // @Inject: RenderActivity Class Annotations...
        String key14 = "tv.dalvorio.dalvorio.activity.RenderActivity";
        Set<String> value14 = new HashSet<String>();
        value14.add("mParameters");
        value12.put(key14, value14);

        // @Inject: CameraActivity Class Annotations...
        String key15 = "tv.dalvorio.dalvorio.activity.CameraActivity";
        Set<String> value15 = new HashSet<String>();
        // Both mSharedPreference and mSharedPreferences appear across classes. Each entry has to
        // match the spelling of the field in its own class, not a common convention.
        value15.add("mSharedPreference");
        value15.add("mAudMuxedPath");
        value15.add("mVidSegPath");
        value15.add("mAudSegPath");
        value15.add("mVidSegAppendPath");
        value15.add("mVidTempPathMuxed");
        value12.put(key15, value15);

        // @Inject: RenderParameters Class Annotations...
        String key16 = "tv.dalvorio.dalvorio.utils.RenderParameters";
        Set<String> value16 = new HashSet<String>();
        value16.add("sp");
        value12.put(key16, value16);

        // @Inject: BaseActivity Class Annotations...
        String key17 = "tv.dalvorio.dalvorio.activity.BaseActivity";
        Set<String> value17 = new HashSet<String>();
        value17.add("mSharedPreferences");
        value12.put(key17, value17);

        // @Inject: SearchFragment Class Annotations...
        String key18 = "tv.dalvorio.dalvorio.fragment.SearchFragment";
        Set<String> value18 = new HashSet<String>();
        value18.add("mHandler");
        value12.put(key18, value18);

        // @Inject: SoundActivity Class Annotations...
        String key19 = "tv.dalvorio.dalvorio.activity.SoundActivity";
        Set<String> value19 = new HashSet<String>();
        value19.add("mHandler");
        value12.put(key19, value19);

        // @Inject: SegmentAudioEncoder Class Annotations...
        String key20 = "tv.dalvorio.dalvorio.codec.SegmentAudioEncoder";
        Set<String> value20 = new HashSet<String>();
        value20.add("mSharedPreference");
        value12.put(key20, value20);

        // @Inject: EditActivity Class Annotations...
        String key21 = "tv.dalvorio.dalvorio.activity.EditActivity";
        Set<String> value21 = new HashSet<String>();
        value21.add("mSharedPreference");
        value21.add("mHandler");
        value12.put(key21, value21);

        // InjectView Annotations...
        String key22 = "roboguice.inject.InjectView";
        // The view table is the largest, with 22 class entries. Within each inner map a class name
        // occurs once; a repeated one would make its later put replace the earlier set.
        Map<String, Set<String>> value22 = mapAnnotationToMapClassWithInjectionNameToFieldSet.get(key22);
        if (value22 == null) {
            value22 = new HashMap<String, Set<String>>();
            mapAnnotationToMapClassWithInjectionNameToFieldSet.put(key22, value22);
        }

        // InjectView: UploadActivity Class Annotations...
        String key23 = "tv.dalvorio.dalvorio.activity.UploadActivity";
        // mTvCounter and mEt also occur in other classes' view sets. That is harmless because each
        // class key owns a separate HashSet.
        Set<String> value23 = new HashSet<String>();
        value23.add("mTvCounter");
        value23.add("mEt");
        value22.put(key23, value23);

        // InjectView: CoverChooserFragment Class Annotations...
        String key24 = "tv.dalvorio.dalvorio.fragment.CoverChooserFragment";
        Set<String> value24 = new HashSet<String>();
        value24.add("mIvCover");
        value24.add("mCoverBar");
        value22.put(key24, value24);

        // InjectView: SearchFragment Class Annotations...
        String key25 = "tv.dalvorio.dalvorio.fragment.SearchFragment";
        Set<String> value25 = new HashSet<String>();
        value25.add("mIvSearch");
        value25.add("mLv");
        value25.add("mEt");
        value22.put(key25, value25);

        // InjectView: FXDescActivity Class Annotations...
        String key26 = "tv.dalvorio.dalvorio.activity.FXDescActivity";
        Set<String> value26 = new HashSet<String>();
        value26.add("mFlipper");
        value26.add("mProgress");
        value26.add("mTvDesc");
        value22.put(key26, value26);

        // InjectView: MyGalleryFragment Class Annotations...
        String key27 = "tv.dalvorio.dalvorio.fragment.MyGalleryFragment";
        Set<String> value27 = new HashSet<String>();
        value27.add("mBtMyLogin");
        value22.put(key27, value27);

        // InjectView: MergeActivity Class Annotations...
        String key28 = "tv.dalvorio.dalvorio.activity.MergeActivity";
        Set<String> value28 = new HashSet<String>();
        value28.add("mProgressContainer");
        value28.add("mProgress");
        value28.add("mIvPoster");
        value22.put(key28, value28);

        // InjectView: SoundActivity Class Annotations...
        String key29 = "tv.dalvorio.dalvorio.activity.SoundActivity";
        Set<String> value29 = new HashSet<String>();
        value29.add("mBtSaveLocal");
        value29.add("mIvPlay");
        value29.add("mTvVolRight");
        value29.add("mTvVolLeft");
        value29.add("mProgress");
        value29.add("mSurfaceView");
        value29.add("mSurfaceContainer");
        value22.put(key29, value29);

        // InjectView: PrivacyActivity Class Annotations...
        String key30 = "tv.dalvorio.dalvorio.activity.PrivacyActivity";
        Set<String> value30 = new HashSet<String>();
        value30.add("mWebView");
        value22.put(key30, value30);

        // InjectView: MainActivity Class Annotations...
        String key31 = "tv.dalvorio.dalvorio.activity.MainActivity";
        Set<String> value31 = new HashSet<String>();
        value31.add("mTvNewVFXPrompt");
        value22.put(key31, value31);

        // InjectView: FxListActivity Class Annotations...
        String key32 = "tv.dalvorio.dalvorio.activity.FxListActivity";
        Set<String> value32 = new HashSet<String>();
        value32.add("mTvTitle");
        value32.add("mLv");
        value32.add("mRefresher");
        value22.put(key32, value32);

        // InjectView: FxManHolderFragment Class Annotations...
        String key33 = "tv.dalvorio.dalvorio.fragment.FxManHolderFragment";
        Set<String> value33 = new HashSet<String>();
        value33.add("mTvTitle");
        value33.add("mIndicator");
        value33.add("mRefresher");
        value22.put(key33, value33);

        // InjectView: NicknameActivity Class Annotations...
        String key34 = "tv.dalvorio.dalvorio.activity.NicknameActivity";
        Set<String> value34 = new HashSet<String>();
        value34.add("mPromptFlipper");
        value34.add("mIvAvatar");
        value34.add("mEt");
        value22.put(key34, value34);

        // InjectView: CameraActivity Class Annotations...
        String key35 = "tv.dalvorio.dalvorio.activity.CameraActivity";
        // CameraActivity has the largest single set, 16 names. HashSet keeps no insertion order,
        // so the order of these add calls has no effect on the stored set.
        Set<String> value35 = new HashSet<String>();
        value35.add("mTvTips");
        value35.add("mContainer0");
        value35.add("mContainer1");
        value35.add("mBtClose");
        value35.add("mShootSelect");
        value35.add("mBtFlash");
        value35.add("mIvChooseFx");
        value35.add("mTvRecordDuration");
        value35.add("mTvVFXDuration");
        value35.add("mShootPress");
        value35.add("mBtSubmit");
        value35.add("mContainerShootButton");
        value35.add("mDvSight");
        value35.add("mTvCounter");
        value35.add("mHSelector");
        value35.add("mBtBackspace");
        value22.put(key35, value35);

        // InjectView: WelcomeFragment Class Annotations...
        String key36 = "tv.dalvorio.dalvorio.activity.WelcomeActivity$WelcomeFragment";
        // The key uses the binary form with $ for WelcomeFragment nested inside WelcomeActivity,
        // the form Class.getName returns. A dotted form would not match that name.
        Set<String> value36 = new HashSet<String>();
        value36.add("dvBg");
        value22.put(key36, value36);

        // InjectView: SubGalleryFragment Class Annotations...
        String key37 = "tv.dalvorio.dalvorio.fragment.SubGalleryFragment";
        Set<String> value37 = new HashSet<String>();
        value37.add("mLv");
        value37.add("mSwipeRefreshLayout");
        value22.put(key37, value37);

        // InjectView: WelcomeActivity Class Annotations...
        String key38 = "tv.dalvorio.dalvorio.activity.WelcomeActivity";
        Set<String> value38 = new HashSet<String>();
        value38.add("mPager");
        value38.add("mIndicator");
        value22.put(key38, value38);

        // InjectView: TrimActivity Class Annotations...
        String key39 = "tv.dalvorio.dalvorio.activity.TrimActivity";
        Set<String> value39 = new HashSet<String>();
        value39.add("mTvDuration");
        value39.add("mTrimmer");
        value39.add("mTvEnd");
        value39.add("mTvStart");
        value39.add("mSurfaceContainer");
        value22.put(key39, value39);

        // InjectView: PrefFragment Class Annotations...
        String key40 = "tv.dalvorio.dalvorio.fragment.PrefFragment";
        Set<String> value40 = new HashSet<String>();
        value40.add("mLv");
        value22.put(key40, value40);

        // InjectView: FxListFragment Class Annotations...
        String key41 = "tv.dalvorio.dalvorio.fragment.FxListFragment";
        Set<String> value41 = new HashSet<String>();
        value41.add("mLv");
        value22.put(key41, value41);

        // InjectView: FxManHolderActivity Class Annotations...
        String key42 = "tv.dalvorio.dalvorio.activity.FxManHolderActivity";
        Set<String> value42 = new HashSet<String>();
        value42.add("mPager");
        value42.add("mIndicator");
        value42.add("mRefresher");
        value22.put(key42, value42);

        // InjectView: FxCatFragmentTest Class Annotations...
        String key43 = "tv.dalvorio.dalvorio.fragment.FxCatFragmentTest";
        Set<String> value43 = new HashSet<String>();
        value43.add("mLv");
        value22.put(key43, value43);

        // InjectView: EditActivity Class Annotations...
        String key44 = "tv.dalvorio.dalvorio.activity.EditActivity";
        Set<String> value44 = new HashSet<String>();
        value44.add("mFxProgressBar");
        value44.add("mCbMotionEst");
        value44.add("mTvHint");
        value44.add("mTvPreview");
        value22.put(key44, value44);

        // InjectResource Annotations...
        String key45 = "roboguice.inject.InjectResource";
        // Last get-or-create step. Afterwards the outer map holds these five annotation keys plus
        // any others the caller had already put there.
        Map<String, Set<String>> value45 = mapAnnotationToMapClassWithInjectionNameToFieldSet.get(key45);
        if (value45 == null) {
            value45 = new HashMap<String, Set<String>>();
            mapAnnotationToMapClassWithInjectionNameToFieldSet.put(key45, value45);
        }

        // InjectResource: MergeActivity Class Annotations...
        String key46 = "tv.dalvorio.dalvorio.activity.MergeActivity";
        // MergeActivity appears under three annotations in total: InjectExtra, InjectView and this
        // resource block.
        Set<String> value46 = new HashSet<String>();
        value46.add("mDefaultBg");
        value45.put(key46, value46);


    }

    /**
     * Leaves the map exactly as passed in, so method lookups in it see only what the caller
     * supplied.
     */
    public void fillAnnotationClassesAndMethods(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToMethodsSet) {}

    /**
     * Adds nothing either, so constructor lookups in the map see only the caller's own entries.
     */
    public void fillAnnotationClassesAndConstructors(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToConstructorsSet) {}

    /**
     * Adds 27 names, exactly the 27 distinct classes keyed in the field tables above. Keeping the
     * two lists in step means adding a class in both places. Because the target is a HashSet,
     * names the caller already added are not duplicated.
     */
    public void fillClassesContainingInjectionPointSet(HashSet<String> classesContainingInjectionPointsSet) {
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.activity.RenderActivity");
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.activity.SoundActivity");
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.codec.SegmentAudioEncoder");
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.activity.PrivacyActivity");
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.activity.FxListActivity");
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.fragment.FxManHolderFragment");
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.activity.CameraActivity");
        // Uses the same $ nested-class form as the field table, so both lists name WelcomeFragment
        // with one identical string.
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.activity.WelcomeActivity$WelcomeFragment");
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.fragment.PrefFragment");
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.activity.FxManHolderActivity");
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.activity.EditActivity");
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.activity.UploadActivity");
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.fragment.CoverChooserFragment");
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.utils.RenderParameters");
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.fragment.SearchFragment");
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.activity.FXDescActivity");
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.fragment.MyGalleryFragment");
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.activity.MergeActivity");
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.activity.MainActivity");
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.activity.NicknameActivity");
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.codec.SegmentVideoEncoder");
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.fragment.SubGalleryFragment");
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.activity.BaseActivity");
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.activity.WelcomeActivity");
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.activity.TrimActivity");
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.fragment.FxListFragment");
        classesContainingInjectionPointsSet.add("tv.dalvorio.dalvorio.fragment.FxCatFragmentTest");
    }

    /**
     * Adds type names, mostly fully qualified classes from the Android framework, the support
     * library and this app's widgets package. Entries are compared as strings, so a type spelled
     * differently elsewhere would not match. Existing entries in the caller's set are kept, and
     * duplicates collapse.
     */
    public void fillBindableClasses(HashSet<String> injectedClasses) {
        injectedClasses.add("tv.dalvorio.dalvorio.widgets.FxProgressBar");
        // FLOAT, INT, LONG and BOOLEAN are upper-case tokens rather than qualified class names.
        // Any lookup against this set has to use that same spelling.
        injectedClasses.add("FLOAT");
        injectedClasses.add("android.view.SurfaceView");
        injectedClasses.add("android.widget.ImageView");
        injectedClasses.add("android.widget.FrameLayout");
        injectedClasses.add("android.support.v4.view.ViewPager");
        injectedClasses.add("android.graphics.drawable.Drawable");
        injectedClasses.add("INT");
        injectedClasses.add("android.widget.CheckBox");
        injectedClasses.add("android.os.Handler");
        injectedClasses.add("android.view.View");
        injectedClasses.add("java.lang.String");
        injectedClasses.add("android.webkit.WebView");
        injectedClasses.add("tv.dalvorio.dalvorio.widgets.TwoWayPB1");
        injectedClasses.add("LONG");
        injectedClasses.add("android.support.v4.widget.SwipeRefreshLayout");
        // These two app classes also appear as class keys in the field tables above. Each is both
        // a holder of injection points and a listed type here.
        injectedClasses.add("tv.dalvorio.dalvorio.fragment.CoverChooserFragment");
        injectedClasses.add("tv.dalvorio.dalvorio.utils.RenderParameters");
        injectedClasses.add("com.viewpagerindicator.CirclePageIndicator");
        injectedClasses.add("tv.dalvorio.dalvorio.widgets.HSelector");
        injectedClasses.add("tv.dalvorio.dalvorio.widgets.CoverBar");
        injectedClasses.add("BOOLEAN");
        injectedClasses.add("tv.dalvorio.dalvorio.widgets.TrimmerStrip");
        injectedClasses.add("android.view.ViewGroup");
        injectedClasses.add("tv.dalvorio.dalvorio.widgets.HListenableIV");
        injectedClasses.add("tv.dalvorio.dalvorio.widgets.DrawableView");
        injectedClasses.add("android.widget.TextView");
        injectedClasses.add("android.content.SharedPreferences");
        injectedClasses.add("tv.dalvorio.dalvorio.widgets.ProgressBar");
        injectedClasses.add("android.widget.ListView");
        injectedClasses.add("android.widget.EditText");
        injectedClasses.add("android.widget.ViewFlipper");

        // The two FragmentManager names depend on FragmentUtil flags read at call time. With both
        // flags true both names are added; with one true only that name is added; with neither,
        // the set gets no FragmentManager entry.
        if (FragmentUtil.hasNative)     injectedClasses.add("android.app.FragmentManager");
        if (FragmentUtil.hasSupport)    injectedClasses.add("android.support.v4.app.FragmentManager");

    }
}
