package io.didomi.sdk.config;

import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import com.google.gson.annotations.SerializedName;

import io.didomi.sdk.CustomPurpose;
import io.didomi.sdk.DateHelper;
import io.didomi.sdk.Vendor;
import io.didomi.sdk.common.ColorHelper;
import io.didomi.sdk.models.GoogleConfig;
import io.didomi.sdk.purpose.PurposeCategory;
import io.didomi.sdk.utils.TextHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper class of the SDK configuration
 */
@SuppressWarnings("unused")
public class AppConfiguration {
    /**
     * Gson fills these fields from the keys named in SerializedName. A key missing from the JSON
     * leaves its field null until the matching getter replaces it with a default.
     */
    @SerializedName("app")
    private App mApp;

    @SerializedName("user")
    private User user;
    @SerializedName("languages")
    private Languages mLanguages;

    @SerializedName("notice")
    private Notice mNotice;

    @SerializedName("preferences")
    private Preferences mPreferences;

    @SerializedName("theme")
    private Theme mTheme;

    @SerializedName("texts")
    private HashMap<String, Map<String, String>> mTexts;

    /**
     * {@link App} getter
     *
     * @return the corresponding {@link App}
     */
    public App getApp() {
        // Each section getter stores the instance it creates. Repeated calls return the same
        // object, and changes made to it stay on this configuration.
        if (mApp == null) {
            mApp = new App();
        }

        return mApp;
    }

    public User getUser() {
        if (user == null) {
            user = new User();
        }

        return user;
    }

    /**
     * {@link Languages} getter
     *
     * @return the corresponding {@link Languages}
     */
    public Languages getLanguages() {
        if (mLanguages == null) {
            mLanguages = new Languages();
        }

        return mLanguages;
    }

    /**
     * {@link Notice} getter
     *
     * @return the corresponding {@link Notice}
     */
    public Notice getNotice() {
        if (mNotice == null) {
            mNotice = new Notice();
        }

        return mNotice;
    }

    /**
     * {@link Preferences} getter
     *
     * @return the corresponding {@link Preferences}
     */
    public Preferences getPreferences() {
        if (mPreferences == null) {
            mPreferences = new Preferences();
        }

        return mPreferences;
    }

    /**
     * {@link java.util.Map} getter
     *
     * @return the corresponding {@link java.util.Map}
     */
    public Map<String, Map<String, String>> getTextsConfiguration() {
        if (mTexts == null) {
            // The stored map is returned, not a copy made here. Entries a caller adds remain part
            // of this configuration.
            mTexts = new HashMap<>();
        }

        return mTexts;
    }

    /**
     * {@link Theme} getter
     *
     * @return the corresponding {@link Theme}
     */
    public Theme getTheme() {
        if (mTheme == null) {
            mTheme = new Theme();
        }

        return mTheme;
    }

    public static class App {
        @SerializedName("name")
        private String mName;

        @SerializedName("country")
        private String mCountry;

        @SerializedName("vendors")
        private Vendors mVendors;

        @SerializedName("privacyPolicyURL")
        private String mPrivacyPolicyUrl;

        @SerializedName("gdprAppliesGlobally")
        private Boolean mGdprAppliesGlobally;

        @SerializedName("gdprAppliesWhenUnknown")
        private Boolean mGdprAppliesWhenUnknown;

        @SerializedName("customPurposes")
        private List<CustomPurpose> mCustomPurposes;

        @SerializedName("essentialPurposes")
        private List<String> mEssentialPurposes;

        @SerializedName("testAllowAndroidTVUI")
        private Boolean mTestAllowAndroidTVUI;

        @SerializedName("logoUrl")
        private String mLogoUrl;

        @SerializedName("shouldHideDidomiLogo")
        private Boolean mShouldHideDidomiLogo;

        /**
         * Private method so that we can update the essential purposes list when needed
         *
         * @param purposeId The unique identifier of the custom purpose
         * @return whether or not the purpose is contained in the list of custom purposes
         */
        private boolean containsCustomPurpose(String purposeId) {
            // This is an exact, case-sensitive linear scan. The essential-purpose filter calls it
            // once per id, so the filter costs essential × custom comparisons. A null purposeId
            // never matches, so it is always dropped.
            List<CustomPurpose> customPurposes = getCustomPurposes();
            for (CustomPurpose customPurpose : customPurposes) {
                if (customPurpose.getId().equals(purposeId)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Country getter
         *
         * @return the upper-case country code, "AA" if not set or not two letters
         */
        @Nullable
        public String getCountry() {
            // A null value, or one TextHelper.isTwoLetters rejects, is overwritten with "AA" and
            // stays that way. An accepted value keeps its stored case and is upper-cased on every
            // read, so an accepted "fr" is returned as "FR".
            if (mCountry == null || !TextHelper.isTwoLetters(mCountry)) {
                mCountry = "AA";
            }
            return mCountry.toUpperCase();
        }

        /**
         * CustomPurpose getter
         */
        public List<CustomPurpose> getCustomPurposes() {
            if (mCustomPurposes == null) {
                mCustomPurposes = new ArrayList<>();
            }
            return mCustomPurposes;
        }

        /**
         * Essential purposes getter
         */
        public List<String> getEssentialPurposes() {
            if (mEssentialPurposes == null) {
                mEssentialPurposes = new ArrayList<>();
            }
            // Keep only essential purposes that are defined as custom purposes (strategy to skip invalid ones)
            Iterator<String> iterator = mEssentialPurposes.iterator();
            // The filtering removes entries from the stored list itself. An id dropped here stays
            // gone even if a matching custom purpose is added later. With essential ids ["a", "b"]
            // and only custom purpose "a", the list becomes ["a"] for good.
            while (iterator.hasNext()) {
                String purposeId = iterator.next();
                if (!containsCustomPurpose(purposeId)) {
                    // Removal goes through the iterator because removing from the list inside a
                    // for-each would throw ConcurrentModificationException.
                    iterator.remove();
                }
            }

            return mEssentialPurposes;
        }

        /**
         * GdprAppliesGlobally getter
         *
         * @return the corresponding value, true if not set
         */
        public boolean getGdprAppliesGlobally() {
            if (mGdprAppliesGlobally == null) {
                // Make GDPR applies globally by default.
                mGdprAppliesGlobally = true;
            }
            return mGdprAppliesGlobally;
        }

        /**
         * GdprAppliesWhenUnknown getter
         *
         * @return the corresponding value, true if not set
         */
        public boolean getGdprAppliesWhenUnknown() {
            if (mGdprAppliesWhenUnknown == null) {
                // Make GDPR applies when unknown by default.
                mGdprAppliesWhenUnknown = true;
            }
            return mGdprAppliesWhenUnknown;
        }

        /**
         * LogoUrl getter
         */
        public String getLogoUrl() {
            if (mLogoUrl == null) {
                mLogoUrl = "";
            }
            return mLogoUrl;
        }

        /**
         * Name getter
         *
         * @return the corresponding value, empty if not set
         */
        public String getName() {
            if (mName == null) {
                mName = "";
            }

            return mName;
        }

        /**
         * Privacy URL getter
         *
         * @return the corresponding value, empty if not set
         */
        public String getPrivacyPolicyURL() {
            if (mPrivacyPolicyUrl == null) {
                mPrivacyPolicyUrl = "";
            }

            return mPrivacyPolicyUrl;
        }

        /**
         * TestAllowAndroidTVUI getter
         *
         * @return the corresponding value, false if not set
         */
        public boolean getTestAllowAndroidTVUI() {
            if (mTestAllowAndroidTVUI == null) {
                mTestAllowAndroidTVUI = false;
            }

            return mTestAllowAndroidTVUI;
        }

        /**
         * {@link Vendors} getter
         *
         * @return the corresponding {@link Vendors}
         */
        public Vendors getVendors() {
            if (mVendors == null) {
                // The default Vendors has no iab, didomi or custom data. Its own getters fill each
                // part when first read.
                mVendors = new Vendors();
            }

            return mVendors;
        }

        /**
         * ShouldHideDidomiLogo getter
         */
        public Boolean shouldHideDidomiLogo() {
            if (mShouldHideDidomiLogo == null) {
                mShouldHideDidomiLogo = false;
            }

            return mShouldHideDidomiLogo;
        }

        public static class Vendors {
            @SerializedName("iab")
            private IABVendors mIAB;

            @SerializedName("didomi")
            private Set<String> mDidomi;

            @SerializedName("custom")
            private Set<Vendor> mCustom;

            @SerializedName("google")
            private GoogleConfig mGoogle;

            private transient boolean mCustomVendorsPrepared = false;

            /**
             * Make sure that the SDK always uses prefixed Custom vendors IDs and "custom" namespace
             */
            private void prepareCustomVendors() {
                // The transient flag makes the prefixing run once per instance. Without it, a
                // second getCustom call would turn id "x" into "c:c:x". Gson neither reads nor
                // writes the flag, so a freshly parsed object always starts unprepared.
                if (mCustomVendorsPrepared) {
                    return;
                }

                if (mCustom == null) {
                    mCustom = new HashSet<>();
                }

                for (Vendor vendor : mCustom) {
                    // Ids are rewritten in place on the vendor objects the set holds, e.g. "abc"
                    // becomes "c:abc". Code that reads mCustom before getCustom has run sees the
                    // unprefixed ids.
                    vendor.setId("c:" + vendor.getId());
                    vendor.setNamespace("custom");
                }

                mCustomVendorsPrepared = true;
            }

            /**
             * Custom getter
             *
             * @return the corresponding value, empty if not set
             */
            public Set<Vendor> getCustom() {
                // Every read goes through the one-time preparation, so callers only ever see
                // prefixed ids and the custom namespace.
                prepareCustomVendors();
                return mCustom;
            }

            /**
             * Didomi getter
             *
             * @return the corresponding value, empty if not set
             */
            public Set<String> getDidomi() {
                if (mDidomi == null) {
                    mDidomi = new HashSet<>();
                }

                return mDidomi;
            }

            /**
             * Google getter
             *
             * @return the corresponding value, null if not set
             */
            @Nullable
            public GoogleConfig getGoogleConfig() {
                // Unlike the other vendor sections, this one has no default object. Callers must
                // handle a missing google block themselves.
                return mGoogle;
            }

            /**
             * {@link IABVendors} getter
             *
             * @return the corresponding {@link IABVendors}
             */
            public IABVendors getIab() {
                if (mIAB == null) {
                    // This is the default when the iab section is absent: all and enabled are
                    // true, include and exclude are empty, there is no timeout or version, and
                    // requireUpdatedGVL is false. That last value differs from a parsed iab
                    // section that only omits the key, where getRequireUpdatedGVL falls back to
                    // true.
                    mIAB = new IABVendors(true, false,
                            null, new HashSet<>(), new HashSet<>(),
                            null, true);
                }

                return mIAB;
            }

            public static class IABVendors {
                @SerializedName("enabled")
                private Boolean mEnabled;

                @SerializedName("all")
                private Boolean mAll;

                @SerializedName("requireUpdatedGVL")
                private Boolean mRequireUpdatedGVL;

                @SerializedName("updateGVLTimeout")
                private Integer mUpdateGVLTimeout;

                @SerializedName("include")
                private Set<String> mInclude;

                @SerializedName("exclude")
                private Set<String> mExclude;

                @SerializedName("version")
                private Integer mVersion;

                @SerializedName("restrictions")
                private List<PublisherRestriction> mRestrictions;

                /**
                 * This is a runtime switch that is not part of the JSON. It is transient, so Gson
                 * ignores it, and public, so other code can override the configured enabled flag.
                 */
                public transient boolean canBeEnabled = true;

                public IABVendors(Boolean all, Boolean requireUpdatedGVL,
                                  Integer updateGVLTimeout, Set<String> include, Set<String> exclude,
                                  Integer version, Boolean enabled) {
                    mAll = all;
                    mRequireUpdatedGVL = requireUpdatedGVL;
                    mUpdateGVLTimeout = updateGVLTimeout;
                    mInclude = include;
                    mExclude = exclude;
                    mVersion = version;
                    mEnabled = enabled;
                }

                /**
                 * All getter
                 *
                 * @return the corresponding value, true if not set
                 */
                public boolean getAll() {
                    if (mAll == null) {
                        mAll = true;
                    }

                    return mAll;
                }

                /**
                 * Exclude getter
                 *
                 * @return the corresponding value, empty if not set
                 */
                public Set<String> getExclude() {
                    if (mExclude == null) {
                        mExclude = new HashSet<>();
                    }

                    return mExclude;
                }

                /**
                 * Include getter
                 *
                 * @return the corresponding value, empty if not set
                 */
                public Set<String> getInclude() {
                    if (mInclude == null) {
                        mInclude = new HashSet<>();
                    }

                    return mInclude;
                }

                /**
                 * RequireUpdatedGVL getter
                 *
                 * @return the corresponding value, true if not set
                 */
                public boolean getRequireUpdatedGVL() {
                    if (mRequireUpdatedGVL == null) {
                        mRequireUpdatedGVL = true;
                    }

                    return mRequireUpdatedGVL;
                }

                /**
                 * PublisherRestrictions getter
                 *
                 * @return a list of PublisherRestrictions or an empty list
                 */
                public List<PublisherRestriction> getRestrictions() {
                    if (mRestrictions == null) {
                        mRestrictions = new ArrayList<>();
                    }
                    return mRestrictions;
                }

                /**
                 * UpdateGVLTimeout getter
                 *
                 * @return the corresponding value, 0 if not set
                 */
                public int getUpdateGVLTimeout() {
                    if (mUpdateGVLTimeout == null) {
                        mUpdateGVLTimeout = 0;
                    }

                    return mUpdateGVLTimeout;
                }

                /**
                 * Version getter
                 *
                 * @return the corresponding value, null if not set
                 */
                public Integer getVersion() {
                    return mVersion;
                }

                /**
                 * Enabled getter
                 *
                 * @return the corresponding value combined with canBeEnabled, canBeEnabled if not set
                 */
                public boolean isEnabled() {
                    // canBeEnabled can only turn the result off. Configured true with canBeEnabled
                    // false gives false. Configured false always gives false. A missing value
                    // follows canBeEnabled alone.
                    if (mEnabled == null) {
                        return canBeEnabled;
                    }

                    return mEnabled && canBeEnabled;
                }

                /**
                 * Convenient method to check if a given TCF vendor list version should be used
                 *
                 * @param version the vendor list version to check
                 * @return true if the given version should be used, false otherwise
                 */
                public boolean shouldUseVersion(int version) {
                    // The null check must come first because comparing the Integer with an int
                    // unboxes it, and a missing version would throw NullPointerException. With
                    // version 2 configured, shouldUseVersion(2) is true and shouldUseVersion(3) is
                    // false. With no version, every call is false.
                    return mVersion != null && mVersion == version;
                }

                public static class PublisherRestriction {
                    public static final String TYPE_UNKNOWN = "unknown";
                    public static final String TYPE_ALLOW = "allow";
                    public static final String TYPE_DISALLOW = "disallow";
                    public static final String TYPE_REQUIRE_CONSENT = "req-consent";
                    public static final String TYPE_REQUIRE_LI = "req-li";

                    /**
                     * A source-retention StringDef only guides lint on callers. Values read from
                     * JSON are never checked against it, so getType can return any string.
                     */
                    @Retention(RetentionPolicy.SOURCE)
                    @StringDef({TYPE_UNKNOWN, TYPE_ALLOW, TYPE_DISALLOW, TYPE_REQUIRE_CONSENT, TYPE_REQUIRE_LI})
                    public @interface RESTRICTION_TYPE {}

                    @SerializedName("restrictionType")
                    private String restrictionType;

                    @SerializedName("purposeId")
                    private String purposeId;

                    @SerializedName("vendors")
                    private RestrictionVendors vendors;

                    @SerializedName("id")
                    private String id;

                    public PublisherRestriction(String purposeId, String restrictionType, RestrictionVendors vendors) {
                        this.purposeId = purposeId;
                        this.restrictionType = restrictionType;
                        this.vendors = vendors;
                    }

                    /**
                     * The constructor does not set the id, so restrictions built in code return
                     * null here. Only parsed restrictions can carry one.
                     */
                    public String getId() {
                        return id;
                    }

                    @Nullable
                    public String getPurposeId() {
                        return purposeId;
                    }

                    public String getType() {
                        // Only a missing type is mapped to unknown. An unrecognised string is
                        // returned unchanged.
                        if (restrictionType == null) {
                            restrictionType = TYPE_UNKNOWN;
                        }

                        return restrictionType;
                    }

                    @Nullable
                    public RestrictionVendors getVendors() {
                        return vendors;
                    }

                    public static class RestrictionVendors {
                        public static final String TYPE_ALL = "all";
                        public static final String TYPE_LIST = "list";
                        public static final String TYPE_UNKNOWN = "unknown";

                        /**
                         * Like RESTRICTION_TYPE, this constrains callers at compile time only.
                         * JSON values pass through unchecked.
                         */
                        @Retention(RetentionPolicy.SOURCE)
                        @StringDef({TYPE_ALL, TYPE_LIST, TYPE_UNKNOWN})
                        public @interface RESTRICTION_VENDORS_TYPE {}

                        @SerializedName("type")
                        private String type;

                        @SerializedName("ids")
                        private Set<String> ids;

                        public RestrictionVendors(String type, Set<String> ids) {
                            this.type = type;
                            this.ids = ids;
                        }

                        public Set<String> getIds() {
                            if (ids == null) {
                                ids = new HashSet<>();
                            }

                            return ids;
                        }

                        public String getType() {
                            // Only a missing type becomes unknown. Any other string from the JSON
                            // is kept as is.
                            if (type == null) {
                                type = TYPE_UNKNOWN;
                            }

                            return type;
                        }
                    }
                }
            }
        }
    }

    public static class Languages {
        @SerializedName("default")
        private String mDefault;

        @SerializedName("enabled")
        private Set<String> mEnabled;

        /**
         * Default languages getter
         *
         * @return the corresponding value, "en" if not set
         */
        public String getDefaultLanguage() {
            // The language falls back to "en" when absent. The enabled set defaults to empty, not
            // to a set holding the default language.
            if (mDefault == null) {
                mDefault = "en";
            }

            return mDefault;
        }

        /**
         * Enabled languages getter
         *
         * @return the corresponding {@link Set}
         */
        public Set<String> getEnabled() {
            if (mEnabled == null) {
                mEnabled = new HashSet<>();
            }

            return mEnabled;
        }
    }

    public static class Notice {
        @SerializedName("type")
        private String type;

        @SerializedName("position")
        private String mPosition;

        @SerializedName("content")
        private Notice.Content mContent;

        @SerializedName("enable")
        private Boolean mEnable;

        @SerializedName("denyAsLink")
        private Boolean denyAsLink;

        @SerializedName("denyAsPrimary")
        private Boolean denyAsPrimary;

        @SerializedName("daysBeforeShowingAgain")
        private Integer daysBeforeShowingAgain;

        /**
         * {@link Content} getter
         *
         * @return the corresponding {@link Content}
         */
        public Content getContent() {
            if (mContent == null) {
                mContent = new Content();
            }

            return mContent;
        }

        /**
         * Number of days to wait before showing notice after the user agreed or disagreed
         *
         * @return the configured value, 0 if not set
         */
        public Integer getDaysBeforeShowingAgain() {
            // The return type is a boxed Integer, but after this assignment it is never null, so
            // callers can unbox it without a check.
            if (daysBeforeShowingAgain == null) {
                daysBeforeShowingAgain = 0;
            }
            return daysBeforeShowingAgain;
        }

        /**
         * Position getter
         *
         * @return the corresponding value, "popup" by default
         */
        public String getPosition() {
            // Only the exact value "bottom" survives. Null, "popup", any other string, or a
            // different case such as "Bottom" is stored back as "popup".
            if (!"bottom".equals(mPosition)) {
                mPosition = "popup";
            }

            return mPosition;
        }

        /**
         * DenyAsLink getter
         *
         * @return the corresponding value, false if not set
         */
        public boolean isDisagreeButtonShownAsLink() {
            if (denyAsLink == null) {
                denyAsLink = false;
            }

            return denyAsLink;
        }

        /**
         * DenyAsPrimary getter
         *
         * @return the corresponding value, false if not set
         */
        public boolean isDisagreeButtonShownAsPrimary() {
            if (denyAsPrimary == null) {
                denyAsPrimary = false;
            }

            return denyAsPrimary;
        }

        /**
         * Enable getter
         *
         * @return the corresponding value, true if not set
         */
        public boolean isEnabled() {
            if (mEnable == null) {
                mEnable = true;
            }

            return mEnable;
        }

        /**
         * Whether the notice disagree button should be shown
         *
         * @return true if the notice type is "optin", false otherwise
         */
        public boolean isNoticeDisagreeButtonShown() {
            // Only the exact type "optin" shows the button. A missing or differently cased type
            // hides it.
            return "optin".equals(type);
        }

        public static class Content {
            @SerializedName("dismiss")
            private Map<String, String> dismiss;

            @SerializedName("deny")
            private Map<String, String> deny;

            @SerializedName("learnMore")
            private Map<String, String> learnMore;

            @SerializedName("notice")
            private Map<String, String> noticeText;

            @SerializedName("privacyPolicy")
            private Map<String, String> privacyPolicy;

            @SerializedName("viewOurPartners")
            private Map<String, String> viewOurPartners;

            /**
             * DismissLabel getter
             *
             * @return the corresponding {@link Map}
             */
            public Map<String, String> getAgreeButtonLabel() {
                if (dismiss == null) {
                    dismiss = new HashMap<>();
                }

                return dismiss;
            }

            /**
             * DenyLabel getter
             *
             * @return the corresponding {@link Map}
             */
            public Map<String, String> getDisagreeButtonLabel() {
                if (deny == null) {
                    deny = new HashMap<>();
                }

                return deny;
            }

            /**
             * LearnMoreLabel getter
             *
             * @return the corresponding {@link Map}
             */
            public Map<String, String> getLearnMoreButtonLabel() {
                if (learnMore == null) {
                    learnMore = new HashMap<>();
                }

                return learnMore;
            }

            /**
             * TextLabel getter
             *
             * @return the corresponding {@link Map}
             */
            public Map<String, String> getNoticeText() {
                if (noticeText == null) {
                    noticeText = new HashMap<>();
                }
                return noticeText;
            }

            /**
             * PartnersLabel getter
             *
             * @return the corresponding {@link Map}
             */
            public Map<String, String> getPartnersButtonLabel() {
                if (viewOurPartners == null) {
                    viewOurPartners = new HashMap<>();
                }

                return viewOurPartners;
            }

            /**
             * PrivacyPolicy getter
             *
             * @return the corresponding {@link Map}
             */
            public Map<String, String> getPrivacyButtonLabel() {
                if (privacyPolicy == null) {
                    privacyPolicy = new HashMap<>();
                }

                return privacyPolicy;
            }
        }
    }

    public static class Preferences {
        @SerializedName("content")
        private Content mContent;

        @SerializedName("categories")
        private List<PurposeCategory> mCategories;

        @SerializedName("canCloseWhenConsentIsMissing")
        private Boolean mCanCloseWhenConsentIsMissing;

        @SerializedName("showWhenConsentIsMissing")
        private Boolean mShowWhenConsentIsMissing;

        @SerializedName("disableButtonsUntilScroll")
        private Boolean mDisableButtonsUntilScroll;

        /**
         * CanCloseWhenConsentIsMissing getter
         *
         * @return the corresponding value, true if not set
         */
        public boolean getCanCloseWhenConsentIsMissing() {
            if (mCanCloseWhenConsentIsMissing == null) {
                mCanCloseWhenConsentIsMissing = true;
            }

            return mCanCloseWhenConsentIsMissing;
        }

        /**
         * {@link Content} getter
         *
         * @return the corresponding {@link Content}
         */
        public Content getContent() {
            if (mContent == null) {
                mContent = new Content();
            }

            return mContent;
        }

        /**
         * DisableButtonsUntilScroll getter
         *
         * @return the corresponding value, false if not set
         */
        public boolean getDisableButtonsUntilScroll() {
            if (mDisableButtonsUntilScroll == null) {
                mDisableButtonsUntilScroll = false;
            }

            return mDisableButtonsUntilScroll;
        }

        /**
         * Purpose categories getters
         *
         * @return the corresponding value, empty if not set
         */
        public List<PurposeCategory> getPurposeCategories() {
            if (mCategories == null) {
                mCategories = new ArrayList<>();
            }

            return mCategories;
        }

        /**
         * ShowWhenConsentIsMissing getter
         *
         * @return the corresponding value, false if not set
         */
        public boolean getShowWhenConsentIsMissing() {
            if (mShowWhenConsentIsMissing == null) {
                mShowWhenConsentIsMissing = false;
            }

            return mShowWhenConsentIsMissing;
        }

        /**
         * Unlike Notice.Content, none of these getters substitutes an empty map. Every missing
         * label comes back null, so each caller has to handle that case.
         */
        public static class Content {
            @SerializedName("title")
            private Map<String, String> title;

            @SerializedName("text")
            private Map<String, String> text;

            @SerializedName("viewAllPurposes")
            private Map<String, String> viewAllPurposes;

            @SerializedName("bulkActionOnPurposes")
            private Map<String, String> bulkActionOnPurposes;

            @SerializedName("bulkActionOnVendors")
            private Map<String, String> bulkActionOnVendors;

            @SerializedName("subTextVendors")
            private Map<String, String> subTextVendors;

            @SerializedName("textVendors")
            private Map<String, String> textVendors;

            @SerializedName("viewOurPartners")
            private Map<String, String> viewOurPartners;

            @SerializedName("agreeToAll")
            private Map<String, String> agreeToAll;

            @SerializedName("disagreeToAll")
            private Map<String, String> disagreeToAll;

            @SerializedName("save")
            private Map<String, String> save;

            /**
             * AgreeToAll getter
             *
             * @return the corresponding value, null if not set
             */
            public Map<String, String> getAgreeToAll() {
                return agreeToAll;
            }

            /**
             * BulkActionLabel getter
             *
             * @return the corresponding value, null if not set
             */
            public Map<String, String> getBulkActionLabel() {
                return bulkActionOnPurposes;
            }

            /**
             * BulkActionOnVendorsLabel getter
             *
             * @return the corresponding value, null if not set
             */
            public Map<String, String> getBulkActionOnVendorsLabel() {
                return bulkActionOnVendors;
            }

            /**
             * DisagreeToAll getter
             *
             * @return the corresponding value, null if not set
             */
            public Map<String, String> getDisagreeToAll() {
                return disagreeToAll;
            }

            /**
             * OurPartnersLabel getter
             *
             * @return the corresponding value, null if not set
             */
            public Map<String, String> getOurPartnersLabel() {
                return viewOurPartners;
            }

            /**
             * {@link java.util.Map} getter
             *
             * @return the corresponding {@link java.util.Map}
             */
            public Map<String, String> getPurposesTitleLabel() {
                // This reads the viewAllPurposes key and returns null when that key is absent.
                return viewAllPurposes;
            }

            /**
             * SaveLabel getter
             *
             * @return the corresponding value, null if not set
             */
            public Map<String, String> getSave() {
                return save;
            }

            /**
             * SubTextVendors getter
             *
             * @return the corresponding value, null if not set
             */
            public Map<String, String> getSubTextVendors() {
                return subTextVendors;
            }

            /**
             * Text getter
             *
             * @return the corresponding value, null if not set
             */
            public Map<String, String> getText() {
                return text;
            }

            /**
             * TextVendors getter
             *
             * @return the corresponding value, null if not set
             */
            public Map<String, String> getTextVendors() {
                return textVendors;
            }

            /**
             * Title getter
             *
             * @return the corresponding value, null if not set
             */
            public Map<String, String> getTitle() {
                return title;
            }
        }
    }

    public static class User {
        @SerializedName("ignoreConsentBefore")
        private String ignoreConsentBefore;

        @Nullable
        public Date getIgnoreConsentBefore() {
            // A null or empty string means no cutoff, and the parser is not called.
            if (ignoreConsentBefore != null && ignoreConsentBefore.length() > 0) {
                Date ignoreConsentBeforeDate = DateHelper.fromISOString(ignoreConsentBefore);
                // Nothing is cached, so the string is parsed on every call. A value that fails to
                // parse, or a date not yet in the past, yields null, so a future cutoff has no
                // effect until that moment has passed.
                if (ignoreConsentBeforeDate != null && DateHelper.isDateInThePast(ignoreConsentBeforeDate)) {
                    return ignoreConsentBeforeDate;
                }
            }
            return null;
        }
    }

    public static class Theme {
        @SerializedName("color")
        private String color;

        @SerializedName("linkColor")
        private String linkColor;

        @SerializedName("buttons")
        private ButtonsThemeConfig buttons;

        /**
         * Not mapped from JSON. It stays null until getTextOnColor derives it.
         */
        private transient String textOnColor;

        /**
         * ButtonsThemeConfig getter
         *
         * @return the corresponding ButtonsThemeConfig
         */
        public ButtonsThemeConfig getButtonsThemeConfig() {
            if (buttons == null) {
                // A missing buttons block becomes an empty config. Its regular and highlight
                // themes are created on first read, with null colors and "0" borders.
                buttons = new ButtonsThemeConfig();
            }

            return buttons;
        }

        /**
         * Color getter
         *
         * @return the corresponding value
         */
        public String getColor() {
            if (color == null) {
                // Color and link color share the same default. The default is stored, so later
                // reads and the derived text color use the same string.
                color = "#05687b";
            }

            return color;
        }

        /**
         * LinkColor getter
         *
         * @return the corresponding value
         */
        public String getLinkColor() {
            if (linkColor == null) {
                linkColor = "#05687b";
            }

            return linkColor;
        }

        /**
         * TextOnColor getter
         *
         * @return the corresponding value
         */
        public String getTextOnColor() {
            // This is computed from whatever getColor returns at the first call and is never
            // recomputed afterwards. The field is transient, so Gson neither reads nor writes it.
            if (textOnColor == null) {
                textOnColor = ColorHelper.getOppositeColorString(getColor());
            }

            return textOnColor;
        }

        public static class ButtonsThemeConfig {

            @SerializedName("regularButtons")
            private ButtonTheme regularButtons;

            @SerializedName("highlightButtons")
            private ButtonTheme highlightButtons;

            public ButtonTheme getHighlight() {
                if (highlightButtons == null) {
                    highlightButtons = new ButtonTheme();
                }

                return highlightButtons;
            }

            public ButtonTheme getRegular() {
                if (regularButtons == null) {
                    regularButtons = new ButtonTheme();
                }

                return regularButtons;
            }

            public static class ButtonTheme {

                @SerializedName("backgroundColor")
                private String backgroundColor;

                @SerializedName("textColor")
                private String textColor;

                @SerializedName("borderColor")
                private String borderColor;

                @SerializedName("borderWidth")
                private String borderWidth;

                @SerializedName("borderRadius")
                private String borderRadius;

                public String getBackgroundColor() {
                    return backgroundColor;
                }

                public String getBorderColor() {
                    return borderColor;
                }

                public String getBorderRadius() {
                    if (borderRadius == null) {
                        // Border radius and width default to the string "0". The three colors have
                        // no default and return null when absent.
                        borderRadius = "0";
                    }
                    return borderRadius;
                }

                public String getBorderWidth() {
                    if (borderWidth == null) {
                        borderWidth = "0";
                    }
                    return borderWidth;
                }

                public String getTextColor() {
                    return textColor;
                }
            }
        }
    }
}
