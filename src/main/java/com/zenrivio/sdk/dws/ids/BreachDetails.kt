/*
 * Holds one breach record as a flat set of mutable properties and moves it across an Android
 * Parcel in a fixed positional layout. The secondary constructor and writeToParcel mirror each
 * other: writeToParcel emits 16 strings, then 2 ints, then 195 one-byte flags, and the constructor
 * reads them back in the same sequence with no field names, counts or markers between them. The
 * CREATOR companion is the entry point the platform uses to rebuild instances, and it hands the
 * parcel straight to that constructor. Because the layout is purely ordinal, the property list,
 * the read sequence and the write sequence have to change together and stay aligned by position.
 */
package com.zenrivio.sdk.dws.ids

import android.os.Parcel
import android.os.Parcelable

/**
 * The no-argument primary constructor yields a record with every string empty, both ints zero and
 * every flag false. Callers either fill the properties directly or get a populated copy through
 * the Parcel constructor. Every property is a public var, so a parcel holds whatever values the
 * properties have at the moment writeToParcel runs; changes made afterwards do not reach an
 * already written parcel.
 */
class BreachDetails() : Parcelable {
    /**
     * The first 16 properties, title through breachRefId, are all String and make up the first 16
     * entries of the parcel, in exactly this declaration order. None is nullable, so consumers
     * never need a null check, and a value that was missing from a parcel ends up as the empty
     * default.
     */
    var title = ""
    var breachDescription = ""
    var site = ""
    var siteDescription = ""
    var type = ""
    /**
     * Kept as text rather than a number, so it crosses the parcel verbatim; nothing in this class
     * parses it, so any numeric reading of it, and the handling of text that is not a number, is
     * up to the code that uses it.
     */
    var numRecords = ""
    /**
     * These four dates are plain strings with no parsing or format check here, so whatever text is
     * assigned survives a round trip unchanged, and comparing or ordering them is left to
     * consumers.
     */
    var breachPublishDate = ""
    var acquisitionDate = ""
    var breachDate = ""
    var publicDate = ""
    /**
     * mediaUrls and assets are held as one string each, with no splitting or validation in this
     * class.
     */
    var mediaUrls = ""
    var assets = ""
    var passwordType = ""
    /**
     * Written and read like every other string, at position 14 of the 16-entry string block,
     * between passwordType and sourceId.
     */
    var password = ""
    /**
     * sourceId and breachRefId close the string block as positions 15 and 16; breachRefId is the
     * last string read before the two ints.
     */
    var sourceId = ""
    var breachRefId = ""
    /**
     * confidence and severity are the only Int properties. They follow the strings in the parcel
     * as two 32-bit values, so the full Int range, negatives included, survives a round trip. No
     * range is enforced here, and a fresh record reports zero for both.
     */
    var confidence = 0
    var severity = 0
    /**
     * From here on come 195 Boolean flags, each stored in the parcel as one byte in this same
     * order: comboListFlagAvailable is flag 1 and passwordAvailable at the end is flag 195. The
     * Nth flag declared here, the Nth flag read in the constructor and the Nth flag written in
     * writeToParcel must all name the same property.
     */
    var comboListFlagAvailable = false
    var activeInvestorAvailable = false
    var address1Available = false
    var address2Available = false
    var ageAvailable = false
    var birthplaceAvailable = false
    var buysOnlineAvailable = false
    var catOwnerAvailable = false
    var christianFamilyAvailable = false
    var cityAvailable = false
    var companyNameAvailable = false
    var countryAvailable = false
    var countyAvailable = false
    var creditRatingAvailable = false
    var dateOfDeathAvailable = false
    var deviceModelAvailable = false
    var deviceNameAvailable = false
    var dobAvailable = false
    var dogOwnerAvailable = false
    var driversLicenseAvailable = false
    var ecFirstNameAvailable = false
    var ecLastNameAvailable = false
    var ecPhoneAvailable = false
    var ecPostalCodeAvailable = false
    var ecRelationAvailable = false
    var educationAvailable = false
    var estimatedIncomeAvailable = false
    var ethnicGroupAvailable = false
    var ethnicityAvailable = false
    var faxAvailable = false
    var firstNameAvailable = false
    var fullNameAvailable = false
    var genderAvailable = false
    var geolocationAvailable = false
    var grandchildrenAvailable = false
    var hasAirConditioningAvailable = false
    var hasAmexCardAvailable = false
    var hasCreditCardsAvailable = false
    var hasChildrenAvailable = false
    var hasDiscoverCardAvailable = false
    var hasMastercardAvailable = false
    var hasPetsAvailable = false
    var hasSwimmingPoolAvailable = false
    var hasVisaCardAvailable = false
    var hobbiesAndInterestsAvailable = false
    var homepageUrlAvailable = false
    var homeBuildYearAvailable = false
    var homePurchaseDateAvailable = false
    var homePurchasePriceAvailable = false
    var homeTransactionTypeAvailable = false
    var homeValueAvailable = false
    var workIndustryAvailable = false
    var ispAvailable = false
    var investmentsPersonalAvailable = false
    var investmentsRealEstateAvailable = false
    var ipAddressesAvailable = false
    var isSmokerAvailable = false
    var accountLanguageAvailable = false
    var lastNameAvailable = false
    var maritalStatusAvailable = false
    var middleNameAvailable = false
    var mortgageAmountAvailable = false
    var mortgageLenderNameAvailable = false
    var mortgageLoanTypeAvailable = false
    var mortgageRateAvailable = false
    var nameSuffixAvailable = false
    var nationalIdAvailable = false
    var netWorthAvailable = false
    var numberChildrenAvailable = false
    var passportCountryAvailable = false
    var passportExpDateAvailable = false
    var passportIssueDateAvailable = false
    var passportNumberAvailable = false
    var payabletoAvailable = false
    var phoneNumberAvailable = false
    var politicalAffiliationAvailable = false
    var postalCodeAvailable = false
    var religionAvailable = false
    var residenceLengthYearsAvailable = false
    var sewerTypeAvailable = false
    var singleParentAvailable = false
    var socialSecurityNumberAvailable = false
    var ssnLastFourAvailable = false
    var stateAvailable = false
    var timezoneAvailable = false
    var personTitleAvailable = false
    var voterIdAvailable = false
    var voterRegistrationDateAvailable = false
    var waterTypeAvailable = false
    /**
     * Flag 90, the first of the social-prefixed run, which ends with socialYoutubeAvailable at
     * flag 127.
     */
    var socialAimAvailable = false
    var socialAboutmeAvailable = false
    var socialAngellistAvailable = false
    var socialBehanceAvailable = false
    var socialCrunchbaseAvailable = false
    var socialDribbleAvailable = false
    var socialFacebookAvailable = false
    var socialFlickrAvailable = false
    var socialFoursquareAvailable = false
    var socialGithubAvailable = false
    var socialGitlabAvailable = false
    var socialGravatarAvailable = false
    var socialGoogleAvailable = false
    var socialIcqAvailable = false
    var socialIndeedAvailable = false
    var socialInstagramAvailable = false
    var socialKloutAvailable = false
    var socialLinkedinAvailable = false
    var socialMediumAvailable = false
    var socialMeetupAvailable = false
    var socialMsnAvailable = false
    var socialMyspaceAvailable = false
    var socialOtherAvailable = false
    var socialPinterestAvailable = false
    var socialQuoraAvailable = false
    var socialRedditAvailable = false
    var socialSkypeAvailable = false
    var socialSoundcloudAvailable = false
    var socialStackoverflowAvailable = false
    var socialSteamAvailable = false
    var socialTelegramAvailable = false
    var socialTwitterAvailable = false
    var socialVimeoAvailable = false
    var socialWeiboAvailable = false
    var socialWordpressAvailable = false
    var socialXingAvailable = false
    var socialYahooAvailable = false
    var socialYoutubeAvailable = false
    /**
     * Flag 128, the start of the run that ends with taxidAvailable at flag 135.
     */
    var bankAcctNumberAvailable = false
    var ccBinAvailable = false
    var ccCodeAvailable = false
    var ccExpirationAvailable = false
    var ccLastFourAvailable = false
    var ccNumberAvailable = false
    var ccTypeAvailable = false
    var taxidAvailable = false
    var botnetIdAvailable = false
    var formCookiesDataAvailable = false
    var formPostDataAvailable = false
    var infectedMachineIdAvailable = false
    var infectedPathAvailable = false
    var infectedTimeAvailable = false
    var logonServerAvailable = false
    var systemInstallDateAvailable = false
    var systemModelAvailable = false
    var targetDomainAvailable = false
    var targetUrlAvailable = false
    var userAgentAvailable = false
    var userBrowserAvailable = false
    var userHostnameAvailable = false
    var userOsAvailable = false
    var userSysDomainAvailable = false
    var userSysRegisteredOrganizationAvailable = false
    var userSysRegisteredOwnerAvailable = false
    var accountCaptionAvailable = false
    var accountImageUrlAvailable = false
    var accountLastActivityTimeAvailable = false
    var accountLoginTimeAvailable = false
    var accountModificationTimeAvailable = false
    var accountNicknameAvailable = false
    var accountNotesAvailable = false
    var accountPasswordDateAvailable = false
    var accountSecretAvailable = false
    var accountSecretQuestionAvailable = false
    var accountSignupTimeAvailable = false
    var accountStatusAvailable = false
    var accountTitleAvailable = false
    var accountTypeAvailable = false
    var backupEmailAvailable = false
    var backupEmailUsernameAvailable = false
    var domainAvailable = false
    var emailAvailable = false
    var emailDomainAvailable = false
    var emailUsernameAvailable = false
    var numPostsAvailable = false
    var saltAvailable = false
    var serviceAvailable = false
    var serviceExpirationAvailable = false
    var usernameAvailable = false
    var emailStatusAvailable = false
    var crmLastActivityAvailable = false
    var crmContactCreatedAvailable = false
    var companyWebsiteAvailable = false
    var companyRevenueAvailable = false
    var employeesAvailable = false
    var jobTitleAvailable = false
    var jobLevelAvailable = false
    var jobStartDateAvailable = false
    var linkedinNumberConnectionsAvailable = false
    var naicsCodeAvailable = false
    var sicCodeAvailable = false
    /**
     * pastebinKey is flag 191. Unlike its neighbours it has no Available suffix, yet it is
     * serialized exactly like them, as one byte at its ordinal position. Renaming it leaves the
     * parcel format alone; moving it, or moving its read or write, does not.
     */
    var pastebinKey = false
    var recordModificationDateAvailable = false
    var recordAdditionDateAvailable = false
    var sourceFileAvailable = false
    /**
     * passwordAvailable is flag 195, the final value in the parcel. A new field is least
     * disruptive when it is appended after this one and after its matching read and write, because
     * every existing position then stays the same.
     */
    var passwordAvailable = false
    /**
     * Rebuilds a record from a Parcel positioned at the start of data written by writeToParcel.
     * Delegating to this() first runs every property initializer, so each property briefly holds
     * its default before the reads below overwrite it one by one. The reads consume the parcel
     * strictly in sequence, so afterwards the parcel's position sits past all 213 values (16 + 2 +
     * 195), and anything an enclosing object wrote after them is left for the caller to read.
     */
    constructor(parcel: Parcel) : this() {
        // readString() can return null, for instance when null was written in that slot; the elvis
        // operator turns it into the empty string so the non-null property type holds. After this
        // step a null slot and an empty-string slot can no longer be told apart.
        title = parcel.readString() ?: ""
        breachDescription = parcel.readString() ?: ""
        site = parcel.readString() ?: ""
        siteDescription = parcel.readString() ?: ""
        type = parcel.readString() ?: ""
        numRecords = parcel.readString() ?: ""
        breachPublishDate = parcel.readString() ?: ""
        acquisitionDate = parcel.readString() ?: ""
        breachDate = parcel.readString() ?: ""
        publicDate = parcel.readString() ?: ""
        mediaUrls = parcel.readString() ?: ""
        assets = parcel.readString() ?: ""
        passwordType = parcel.readString() ?: ""
        // String position 14. If a string were added to or dropped from writeToParcel without the
        // same change here, this read and every later one would pick up a neighbouring slot's
        // value, and the reads of other types after it would be thrown off too.
        password = parcel.readString() ?: ""
        sourceId = parcel.readString() ?: ""
        breachRefId = parcel.readString() ?: ""
        // The two ints come straight after the 16th string. If their order here ever differed from
        // writeToParcel, confidence and severity would quietly swap values, since both slots have
        // the same type and nothing would fail.
        confidence = parcel.readInt()
        // After severity the parcel holds nothing but flag bytes, so every remaining read is a
        // readByte.
        severity = parcel.readInt()
        // Each flag decodes as true for any nonzero byte and false only for zero. writeToParcel
        // only ever emits 1 or 0, so for parcels it produced the result matches the source: true
        // writes 1, and 1 != 0 reads back as true; false writes 0 and reads back as false.
        comboListFlagAvailable = parcel.readByte() != 0.toByte()
        activeInvestorAvailable = parcel.readByte() != 0.toByte()
        address1Available = parcel.readByte() != 0.toByte()
        address2Available = parcel.readByte() != 0.toByte()
        ageAvailable = parcel.readByte() != 0.toByte()
        birthplaceAvailable = parcel.readByte() != 0.toByte()
        buysOnlineAvailable = parcel.readByte() != 0.toByte()
        catOwnerAvailable = parcel.readByte() != 0.toByte()
        christianFamilyAvailable = parcel.readByte() != 0.toByte()
        cityAvailable = parcel.readByte() != 0.toByte()
        companyNameAvailable = parcel.readByte() != 0.toByte()
        countryAvailable = parcel.readByte() != 0.toByte()
        countyAvailable = parcel.readByte() != 0.toByte()
        creditRatingAvailable = parcel.readByte() != 0.toByte()
        dateOfDeathAvailable = parcel.readByte() != 0.toByte()
        deviceModelAvailable = parcel.readByte() != 0.toByte()
        deviceNameAvailable = parcel.readByte() != 0.toByte()
        dobAvailable = parcel.readByte() != 0.toByte()
        dogOwnerAvailable = parcel.readByte() != 0.toByte()
        driversLicenseAvailable = parcel.readByte() != 0.toByte()
        ecFirstNameAvailable = parcel.readByte() != 0.toByte()
        ecLastNameAvailable = parcel.readByte() != 0.toByte()
        ecPhoneAvailable = parcel.readByte() != 0.toByte()
        ecPostalCodeAvailable = parcel.readByte() != 0.toByte()
        ecRelationAvailable = parcel.readByte() != 0.toByte()
        educationAvailable = parcel.readByte() != 0.toByte()
        estimatedIncomeAvailable = parcel.readByte() != 0.toByte()
        ethnicGroupAvailable = parcel.readByte() != 0.toByte()
        ethnicityAvailable = parcel.readByte() != 0.toByte()
        faxAvailable = parcel.readByte() != 0.toByte()
        firstNameAvailable = parcel.readByte() != 0.toByte()
        fullNameAvailable = parcel.readByte() != 0.toByte()
        genderAvailable = parcel.readByte() != 0.toByte()
        geolocationAvailable = parcel.readByte() != 0.toByte()
        grandchildrenAvailable = parcel.readByte() != 0.toByte()
        hasAirConditioningAvailable = parcel.readByte() != 0.toByte()
        hasAmexCardAvailable = parcel.readByte() != 0.toByte()
        hasCreditCardsAvailable = parcel.readByte() != 0.toByte()
        hasChildrenAvailable = parcel.readByte() != 0.toByte()
        hasDiscoverCardAvailable = parcel.readByte() != 0.toByte()
        hasMastercardAvailable = parcel.readByte() != 0.toByte()
        hasPetsAvailable = parcel.readByte() != 0.toByte()
        hasSwimmingPoolAvailable = parcel.readByte() != 0.toByte()
        hasVisaCardAvailable = parcel.readByte() != 0.toByte()
        hobbiesAndInterestsAvailable = parcel.readByte() != 0.toByte()
        homepageUrlAvailable = parcel.readByte() != 0.toByte()
        homeBuildYearAvailable = parcel.readByte() != 0.toByte()
        homePurchaseDateAvailable = parcel.readByte() != 0.toByte()
        homePurchasePriceAvailable = parcel.readByte() != 0.toByte()
        homeTransactionTypeAvailable = parcel.readByte() != 0.toByte()
        homeValueAvailable = parcel.readByte() != 0.toByte()
        workIndustryAvailable = parcel.readByte() != 0.toByte()
        ispAvailable = parcel.readByte() != 0.toByte()
        investmentsPersonalAvailable = parcel.readByte() != 0.toByte()
        investmentsRealEstateAvailable = parcel.readByte() != 0.toByte()
        ipAddressesAvailable = parcel.readByte() != 0.toByte()
        isSmokerAvailable = parcel.readByte() != 0.toByte()
        accountLanguageAvailable = parcel.readByte() != 0.toByte()
        lastNameAvailable = parcel.readByte() != 0.toByte()
        maritalStatusAvailable = parcel.readByte() != 0.toByte()
        middleNameAvailable = parcel.readByte() != 0.toByte()
        mortgageAmountAvailable = parcel.readByte() != 0.toByte()
        mortgageLenderNameAvailable = parcel.readByte() != 0.toByte()
        mortgageLoanTypeAvailable = parcel.readByte() != 0.toByte()
        mortgageRateAvailable = parcel.readByte() != 0.toByte()
        nameSuffixAvailable = parcel.readByte() != 0.toByte()
        nationalIdAvailable = parcel.readByte() != 0.toByte()
        netWorthAvailable = parcel.readByte() != 0.toByte()
        numberChildrenAvailable = parcel.readByte() != 0.toByte()
        passportCountryAvailable = parcel.readByte() != 0.toByte()
        passportExpDateAvailable = parcel.readByte() != 0.toByte()
        passportIssueDateAvailable = parcel.readByte() != 0.toByte()
        passportNumberAvailable = parcel.readByte() != 0.toByte()
        payabletoAvailable = parcel.readByte() != 0.toByte()
        phoneNumberAvailable = parcel.readByte() != 0.toByte()
        politicalAffiliationAvailable = parcel.readByte() != 0.toByte()
        postalCodeAvailable = parcel.readByte() != 0.toByte()
        religionAvailable = parcel.readByte() != 0.toByte()
        residenceLengthYearsAvailable = parcel.readByte() != 0.toByte()
        sewerTypeAvailable = parcel.readByte() != 0.toByte()
        singleParentAvailable = parcel.readByte() != 0.toByte()
        socialSecurityNumberAvailable = parcel.readByte() != 0.toByte()
        ssnLastFourAvailable = parcel.readByte() != 0.toByte()
        stateAvailable = parcel.readByte() != 0.toByte()
        timezoneAvailable = parcel.readByte() != 0.toByte()
        personTitleAvailable = parcel.readByte() != 0.toByte()
        voterIdAvailable = parcel.readByte() != 0.toByte()
        voterRegistrationDateAvailable = parcel.readByte() != 0.toByte()
        waterTypeAvailable = parcel.readByte() != 0.toByte()
        // Flag 90, matching socialAimAvailable's declaration slot and the write at the same offset
        // in writeToParcel; keeping the three lists aligned by offset is what makes the round trip
        // correct.
        socialAimAvailable = parcel.readByte() != 0.toByte()
        socialAboutmeAvailable = parcel.readByte() != 0.toByte()
        socialAngellistAvailable = parcel.readByte() != 0.toByte()
        socialBehanceAvailable = parcel.readByte() != 0.toByte()
        socialCrunchbaseAvailable = parcel.readByte() != 0.toByte()
        socialDribbleAvailable = parcel.readByte() != 0.toByte()
        socialFacebookAvailable = parcel.readByte() != 0.toByte()
        socialFlickrAvailable = parcel.readByte() != 0.toByte()
        socialFoursquareAvailable = parcel.readByte() != 0.toByte()
        socialGithubAvailable = parcel.readByte() != 0.toByte()
        socialGitlabAvailable = parcel.readByte() != 0.toByte()
        socialGravatarAvailable = parcel.readByte() != 0.toByte()
        socialGoogleAvailable = parcel.readByte() != 0.toByte()
        socialIcqAvailable = parcel.readByte() != 0.toByte()
        socialIndeedAvailable = parcel.readByte() != 0.toByte()
        socialInstagramAvailable = parcel.readByte() != 0.toByte()
        socialKloutAvailable = parcel.readByte() != 0.toByte()
        socialLinkedinAvailable = parcel.readByte() != 0.toByte()
        socialMediumAvailable = parcel.readByte() != 0.toByte()
        socialMeetupAvailable = parcel.readByte() != 0.toByte()
        socialMsnAvailable = parcel.readByte() != 0.toByte()
        socialMyspaceAvailable = parcel.readByte() != 0.toByte()
        socialOtherAvailable = parcel.readByte() != 0.toByte()
        socialPinterestAvailable = parcel.readByte() != 0.toByte()
        socialQuoraAvailable = parcel.readByte() != 0.toByte()
        socialRedditAvailable = parcel.readByte() != 0.toByte()
        socialSkypeAvailable = parcel.readByte() != 0.toByte()
        socialSoundcloudAvailable = parcel.readByte() != 0.toByte()
        socialStackoverflowAvailable = parcel.readByte() != 0.toByte()
        socialSteamAvailable = parcel.readByte() != 0.toByte()
        socialTelegramAvailable = parcel.readByte() != 0.toByte()
        socialTwitterAvailable = parcel.readByte() != 0.toByte()
        socialVimeoAvailable = parcel.readByte() != 0.toByte()
        socialWeiboAvailable = parcel.readByte() != 0.toByte()
        socialWordpressAvailable = parcel.readByte() != 0.toByte()
        socialXingAvailable = parcel.readByte() != 0.toByte()
        socialYahooAvailable = parcel.readByte() != 0.toByte()
        socialYoutubeAvailable = parcel.readByte() != 0.toByte()
        // Flag 128. A one-line shift anywhere above, such as a missing read, would make this line
        // receive flag 129's byte, and the last flag would then read whatever lies past the
        // record's data.
        bankAcctNumberAvailable = parcel.readByte() != 0.toByte()
        ccBinAvailable = parcel.readByte() != 0.toByte()
        ccCodeAvailable = parcel.readByte() != 0.toByte()
        ccExpirationAvailable = parcel.readByte() != 0.toByte()
        ccLastFourAvailable = parcel.readByte() != 0.toByte()
        ccNumberAvailable = parcel.readByte() != 0.toByte()
        ccTypeAvailable = parcel.readByte() != 0.toByte()
        taxidAvailable = parcel.readByte() != 0.toByte()
        botnetIdAvailable = parcel.readByte() != 0.toByte()
        formCookiesDataAvailable = parcel.readByte() != 0.toByte()
        formPostDataAvailable = parcel.readByte() != 0.toByte()
        infectedMachineIdAvailable = parcel.readByte() != 0.toByte()
        infectedPathAvailable = parcel.readByte() != 0.toByte()
        infectedTimeAvailable = parcel.readByte() != 0.toByte()
        logonServerAvailable = parcel.readByte() != 0.toByte()
        systemInstallDateAvailable = parcel.readByte() != 0.toByte()
        systemModelAvailable = parcel.readByte() != 0.toByte()
        targetDomainAvailable = parcel.readByte() != 0.toByte()
        targetUrlAvailable = parcel.readByte() != 0.toByte()
        userAgentAvailable = parcel.readByte() != 0.toByte()
        userBrowserAvailable = parcel.readByte() != 0.toByte()
        userHostnameAvailable = parcel.readByte() != 0.toByte()
        userOsAvailable = parcel.readByte() != 0.toByte()
        userSysDomainAvailable = parcel.readByte() != 0.toByte()
        userSysRegisteredOrganizationAvailable = parcel.readByte() != 0.toByte()
        userSysRegisteredOwnerAvailable = parcel.readByte() != 0.toByte()
        accountCaptionAvailable = parcel.readByte() != 0.toByte()
        accountImageUrlAvailable = parcel.readByte() != 0.toByte()
        accountLastActivityTimeAvailable = parcel.readByte() != 0.toByte()
        accountLoginTimeAvailable = parcel.readByte() != 0.toByte()
        accountModificationTimeAvailable = parcel.readByte() != 0.toByte()
        accountNicknameAvailable = parcel.readByte() != 0.toByte()
        accountNotesAvailable = parcel.readByte() != 0.toByte()
        accountPasswordDateAvailable = parcel.readByte() != 0.toByte()
        accountSecretAvailable = parcel.readByte() != 0.toByte()
        accountSecretQuestionAvailable = parcel.readByte() != 0.toByte()
        accountSignupTimeAvailable = parcel.readByte() != 0.toByte()
        accountStatusAvailable = parcel.readByte() != 0.toByte()
        accountTitleAvailable = parcel.readByte() != 0.toByte()
        accountTypeAvailable = parcel.readByte() != 0.toByte()
        backupEmailAvailable = parcel.readByte() != 0.toByte()
        backupEmailUsernameAvailable = parcel.readByte() != 0.toByte()
        domainAvailable = parcel.readByte() != 0.toByte()
        emailAvailable = parcel.readByte() != 0.toByte()
        emailDomainAvailable = parcel.readByte() != 0.toByte()
        emailUsernameAvailable = parcel.readByte() != 0.toByte()
        numPostsAvailable = parcel.readByte() != 0.toByte()
        saltAvailable = parcel.readByte() != 0.toByte()
        serviceAvailable = parcel.readByte() != 0.toByte()
        serviceExpirationAvailable = parcel.readByte() != 0.toByte()
        usernameAvailable = parcel.readByte() != 0.toByte()
        emailStatusAvailable = parcel.readByte() != 0.toByte()
        crmLastActivityAvailable = parcel.readByte() != 0.toByte()
        crmContactCreatedAvailable = parcel.readByte() != 0.toByte()
        companyWebsiteAvailable = parcel.readByte() != 0.toByte()
        companyRevenueAvailable = parcel.readByte() != 0.toByte()
        employeesAvailable = parcel.readByte() != 0.toByte()
        jobTitleAvailable = parcel.readByte() != 0.toByte()
        jobLevelAvailable = parcel.readByte() != 0.toByte()
        jobStartDateAvailable = parcel.readByte() != 0.toByte()
        linkedinNumberConnectionsAvailable = parcel.readByte() != 0.toByte()
        naicsCodeAvailable = parcel.readByte() != 0.toByte()
        sicCodeAvailable = parcel.readByte() != 0.toByte()
        // pastebinKey is read as flag 191 with the same nonzero test as the surrounding flags.
        pastebinKey = parcel.readByte() != 0.toByte()
        recordModificationDateAvailable = parcel.readByte() != 0.toByte()
        recordAdditionDateAvailable = parcel.readByte() != 0.toByte()
        sourceFileAvailable = parcel.readByte() != 0.toByte()
        // Last of the 195 flag reads and the last read in the constructor; the write of this flag
        // is likewise the last statement of writeToParcel.
        passwordAvailable = parcel.readByte() != 0.toByte()
    }

    /**
     * Serializes the record in the fixed order the Parcel constructor expects: the 16 strings,
     * then confidence and severity, then the 195 flags as bytes. Each call appends at the parcel's
     * current position, so a record can sit inside a larger parcel written by a parent object, as
     * long as the reading side consumes exactly the same 213 values in the same sequence.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The string properties are non-null, so each of these writes stores actual text; the null
        // fallback in the constructor only matters for parcels produced some other way.
        parcel.writeString(title)
        parcel.writeString(breachDescription)
        parcel.writeString(site)
        parcel.writeString(siteDescription)
        parcel.writeString(type)
        parcel.writeString(numRecords)
        parcel.writeString(breachPublishDate)
        parcel.writeString(acquisitionDate)
        parcel.writeString(breachDate)
        parcel.writeString(publicDate)
        parcel.writeString(mediaUrls)
        parcel.writeString(assets)
        parcel.writeString(passwordType)
        parcel.writeString(password)
        parcel.writeString(sourceId)
        parcel.writeString(breachRefId)
        // Written as full Ints; the constructor reads them back with readInt in the same order,
        // confidence before severity.
        parcel.writeInt(confidence)
        parcel.writeInt(severity)
        // Each Boolean goes out as a single byte, 1 for true and 0 for false; a record with only
        // comboListFlagAvailable set, for example, writes 1 here and 0 in the other 194 flag
        // slots.
        parcel.writeByte(if (comboListFlagAvailable) 1 else 0)
        parcel.writeByte(if (activeInvestorAvailable) 1 else 0)
        parcel.writeByte(if (address1Available) 1 else 0)
        parcel.writeByte(if (address2Available) 1 else 0)
        parcel.writeByte(if (ageAvailable) 1 else 0)
        parcel.writeByte(if (birthplaceAvailable) 1 else 0)
        parcel.writeByte(if (buysOnlineAvailable) 1 else 0)
        parcel.writeByte(if (catOwnerAvailable) 1 else 0)
        parcel.writeByte(if (christianFamilyAvailable) 1 else 0)
        parcel.writeByte(if (cityAvailable) 1 else 0)
        parcel.writeByte(if (companyNameAvailable) 1 else 0)
        parcel.writeByte(if (countryAvailable) 1 else 0)
        parcel.writeByte(if (countyAvailable) 1 else 0)
        parcel.writeByte(if (creditRatingAvailable) 1 else 0)
        parcel.writeByte(if (dateOfDeathAvailable) 1 else 0)
        parcel.writeByte(if (deviceModelAvailable) 1 else 0)
        parcel.writeByte(if (deviceNameAvailable) 1 else 0)
        parcel.writeByte(if (dobAvailable) 1 else 0)
        parcel.writeByte(if (dogOwnerAvailable) 1 else 0)
        parcel.writeByte(if (driversLicenseAvailable) 1 else 0)
        parcel.writeByte(if (ecFirstNameAvailable) 1 else 0)
        parcel.writeByte(if (ecLastNameAvailable) 1 else 0)
        parcel.writeByte(if (ecPhoneAvailable) 1 else 0)
        parcel.writeByte(if (ecPostalCodeAvailable) 1 else 0)
        parcel.writeByte(if (ecRelationAvailable) 1 else 0)
        parcel.writeByte(if (educationAvailable) 1 else 0)
        parcel.writeByte(if (estimatedIncomeAvailable) 1 else 0)
        parcel.writeByte(if (ethnicGroupAvailable) 1 else 0)
        parcel.writeByte(if (ethnicityAvailable) 1 else 0)
        parcel.writeByte(if (faxAvailable) 1 else 0)
        parcel.writeByte(if (firstNameAvailable) 1 else 0)
        parcel.writeByte(if (fullNameAvailable) 1 else 0)
        parcel.writeByte(if (genderAvailable) 1 else 0)
        parcel.writeByte(if (geolocationAvailable) 1 else 0)
        parcel.writeByte(if (grandchildrenAvailable) 1 else 0)
        parcel.writeByte(if (hasAirConditioningAvailable) 1 else 0)
        parcel.writeByte(if (hasAmexCardAvailable) 1 else 0)
        parcel.writeByte(if (hasCreditCardsAvailable) 1 else 0)
        parcel.writeByte(if (hasChildrenAvailable) 1 else 0)
        parcel.writeByte(if (hasDiscoverCardAvailable) 1 else 0)
        parcel.writeByte(if (hasMastercardAvailable) 1 else 0)
        parcel.writeByte(if (hasPetsAvailable) 1 else 0)
        parcel.writeByte(if (hasSwimmingPoolAvailable) 1 else 0)
        parcel.writeByte(if (hasVisaCardAvailable) 1 else 0)
        parcel.writeByte(if (hobbiesAndInterestsAvailable) 1 else 0)
        parcel.writeByte(if (homepageUrlAvailable) 1 else 0)
        parcel.writeByte(if (homeBuildYearAvailable) 1 else 0)
        parcel.writeByte(if (homePurchaseDateAvailable) 1 else 0)
        parcel.writeByte(if (homePurchasePriceAvailable) 1 else 0)
        parcel.writeByte(if (homeTransactionTypeAvailable) 1 else 0)
        parcel.writeByte(if (homeValueAvailable) 1 else 0)
        parcel.writeByte(if (workIndustryAvailable) 1 else 0)
        parcel.writeByte(if (ispAvailable) 1 else 0)
        parcel.writeByte(if (investmentsPersonalAvailable) 1 else 0)
        parcel.writeByte(if (investmentsRealEstateAvailable) 1 else 0)
        parcel.writeByte(if (ipAddressesAvailable) 1 else 0)
        parcel.writeByte(if (isSmokerAvailable) 1 else 0)
        parcel.writeByte(if (accountLanguageAvailable) 1 else 0)
        parcel.writeByte(if (lastNameAvailable) 1 else 0)
        parcel.writeByte(if (maritalStatusAvailable) 1 else 0)
        parcel.writeByte(if (middleNameAvailable) 1 else 0)
        parcel.writeByte(if (mortgageAmountAvailable) 1 else 0)
        parcel.writeByte(if (mortgageLenderNameAvailable) 1 else 0)
        parcel.writeByte(if (mortgageLoanTypeAvailable) 1 else 0)
        parcel.writeByte(if (mortgageRateAvailable) 1 else 0)
        parcel.writeByte(if (nameSuffixAvailable) 1 else 0)
        parcel.writeByte(if (nationalIdAvailable) 1 else 0)
        parcel.writeByte(if (netWorthAvailable) 1 else 0)
        parcel.writeByte(if (numberChildrenAvailable) 1 else 0)
        parcel.writeByte(if (passportCountryAvailable) 1 else 0)
        parcel.writeByte(if (passportExpDateAvailable) 1 else 0)
        parcel.writeByte(if (passportIssueDateAvailable) 1 else 0)
        parcel.writeByte(if (passportNumberAvailable) 1 else 0)
        parcel.writeByte(if (payabletoAvailable) 1 else 0)
        parcel.writeByte(if (phoneNumberAvailable) 1 else 0)
        parcel.writeByte(if (politicalAffiliationAvailable) 1 else 0)
        parcel.writeByte(if (postalCodeAvailable) 1 else 0)
        parcel.writeByte(if (religionAvailable) 1 else 0)
        parcel.writeByte(if (residenceLengthYearsAvailable) 1 else 0)
        parcel.writeByte(if (sewerTypeAvailable) 1 else 0)
        parcel.writeByte(if (singleParentAvailable) 1 else 0)
        parcel.writeByte(if (socialSecurityNumberAvailable) 1 else 0)
        parcel.writeByte(if (ssnLastFourAvailable) 1 else 0)
        parcel.writeByte(if (stateAvailable) 1 else 0)
        parcel.writeByte(if (timezoneAvailable) 1 else 0)
        parcel.writeByte(if (personTitleAvailable) 1 else 0)
        parcel.writeByte(if (voterIdAvailable) 1 else 0)
        parcel.writeByte(if (voterRegistrationDateAvailable) 1 else 0)
        parcel.writeByte(if (waterTypeAvailable) 1 else 0)
        // Flag 90 in writing order, the start of the social-prefixed run, aligned with the
        // socialAimAvailable read at the same offset in the constructor.
        parcel.writeByte(if (socialAimAvailable) 1 else 0)
        parcel.writeByte(if (socialAboutmeAvailable) 1 else 0)
        parcel.writeByte(if (socialAngellistAvailable) 1 else 0)
        parcel.writeByte(if (socialBehanceAvailable) 1 else 0)
        parcel.writeByte(if (socialCrunchbaseAvailable) 1 else 0)
        parcel.writeByte(if (socialDribbleAvailable) 1 else 0)
        parcel.writeByte(if (socialFacebookAvailable) 1 else 0)
        parcel.writeByte(if (socialFlickrAvailable) 1 else 0)
        parcel.writeByte(if (socialFoursquareAvailable) 1 else 0)
        parcel.writeByte(if (socialGithubAvailable) 1 else 0)
        parcel.writeByte(if (socialGitlabAvailable) 1 else 0)
        parcel.writeByte(if (socialGravatarAvailable) 1 else 0)
        parcel.writeByte(if (socialGoogleAvailable) 1 else 0)
        parcel.writeByte(if (socialIcqAvailable) 1 else 0)
        parcel.writeByte(if (socialIndeedAvailable) 1 else 0)
        parcel.writeByte(if (socialInstagramAvailable) 1 else 0)
        parcel.writeByte(if (socialKloutAvailable) 1 else 0)
        parcel.writeByte(if (socialLinkedinAvailable) 1 else 0)
        parcel.writeByte(if (socialMediumAvailable) 1 else 0)
        parcel.writeByte(if (socialMeetupAvailable) 1 else 0)
        parcel.writeByte(if (socialMsnAvailable) 1 else 0)
        parcel.writeByte(if (socialMyspaceAvailable) 1 else 0)
        parcel.writeByte(if (socialOtherAvailable) 1 else 0)
        parcel.writeByte(if (socialPinterestAvailable) 1 else 0)
        parcel.writeByte(if (socialQuoraAvailable) 1 else 0)
        parcel.writeByte(if (socialRedditAvailable) 1 else 0)
        parcel.writeByte(if (socialSkypeAvailable) 1 else 0)
        parcel.writeByte(if (socialSoundcloudAvailable) 1 else 0)
        parcel.writeByte(if (socialStackoverflowAvailable) 1 else 0)
        parcel.writeByte(if (socialSteamAvailable) 1 else 0)
        parcel.writeByte(if (socialTelegramAvailable) 1 else 0)
        parcel.writeByte(if (socialTwitterAvailable) 1 else 0)
        parcel.writeByte(if (socialVimeoAvailable) 1 else 0)
        parcel.writeByte(if (socialWeiboAvailable) 1 else 0)
        parcel.writeByte(if (socialWordpressAvailable) 1 else 0)
        parcel.writeByte(if (socialXingAvailable) 1 else 0)
        parcel.writeByte(if (socialYahooAvailable) 1 else 0)
        parcel.writeByte(if (socialYoutubeAvailable) 1 else 0)
        // Flag 128. From the first flag to the last, the write order follows the declaration order
        // exactly, so checking a change comes down to comparing the three lists line by line.
        parcel.writeByte(if (bankAcctNumberAvailable) 1 else 0)
        parcel.writeByte(if (ccBinAvailable) 1 else 0)
        parcel.writeByte(if (ccCodeAvailable) 1 else 0)
        parcel.writeByte(if (ccExpirationAvailable) 1 else 0)
        parcel.writeByte(if (ccLastFourAvailable) 1 else 0)
        parcel.writeByte(if (ccNumberAvailable) 1 else 0)
        parcel.writeByte(if (ccTypeAvailable) 1 else 0)
        parcel.writeByte(if (taxidAvailable) 1 else 0)
        parcel.writeByte(if (botnetIdAvailable) 1 else 0)
        parcel.writeByte(if (formCookiesDataAvailable) 1 else 0)
        parcel.writeByte(if (formPostDataAvailable) 1 else 0)
        parcel.writeByte(if (infectedMachineIdAvailable) 1 else 0)
        parcel.writeByte(if (infectedPathAvailable) 1 else 0)
        parcel.writeByte(if (infectedTimeAvailable) 1 else 0)
        parcel.writeByte(if (logonServerAvailable) 1 else 0)
        parcel.writeByte(if (systemInstallDateAvailable) 1 else 0)
        parcel.writeByte(if (systemModelAvailable) 1 else 0)
        parcel.writeByte(if (targetDomainAvailable) 1 else 0)
        parcel.writeByte(if (targetUrlAvailable) 1 else 0)
        parcel.writeByte(if (userAgentAvailable) 1 else 0)
        parcel.writeByte(if (userBrowserAvailable) 1 else 0)
        parcel.writeByte(if (userHostnameAvailable) 1 else 0)
        parcel.writeByte(if (userOsAvailable) 1 else 0)
        parcel.writeByte(if (userSysDomainAvailable) 1 else 0)
        parcel.writeByte(if (userSysRegisteredOrganizationAvailable) 1 else 0)
        parcel.writeByte(if (userSysRegisteredOwnerAvailable) 1 else 0)
        parcel.writeByte(if (accountCaptionAvailable) 1 else 0)
        parcel.writeByte(if (accountImageUrlAvailable) 1 else 0)
        parcel.writeByte(if (accountLastActivityTimeAvailable) 1 else 0)
        parcel.writeByte(if (accountLoginTimeAvailable) 1 else 0)
        parcel.writeByte(if (accountModificationTimeAvailable) 1 else 0)
        parcel.writeByte(if (accountNicknameAvailable) 1 else 0)
        parcel.writeByte(if (accountNotesAvailable) 1 else 0)
        parcel.writeByte(if (accountPasswordDateAvailable) 1 else 0)
        parcel.writeByte(if (accountSecretAvailable) 1 else 0)
        parcel.writeByte(if (accountSecretQuestionAvailable) 1 else 0)
        parcel.writeByte(if (accountSignupTimeAvailable) 1 else 0)
        parcel.writeByte(if (accountStatusAvailable) 1 else 0)
        parcel.writeByte(if (accountTitleAvailable) 1 else 0)
        parcel.writeByte(if (accountTypeAvailable) 1 else 0)
        parcel.writeByte(if (backupEmailAvailable) 1 else 0)
        parcel.writeByte(if (backupEmailUsernameAvailable) 1 else 0)
        parcel.writeByte(if (domainAvailable) 1 else 0)
        parcel.writeByte(if (emailAvailable) 1 else 0)
        parcel.writeByte(if (emailDomainAvailable) 1 else 0)
        parcel.writeByte(if (emailUsernameAvailable) 1 else 0)
        parcel.writeByte(if (numPostsAvailable) 1 else 0)
        parcel.writeByte(if (saltAvailable) 1 else 0)
        parcel.writeByte(if (serviceAvailable) 1 else 0)
        parcel.writeByte(if (serviceExpirationAvailable) 1 else 0)
        parcel.writeByte(if (usernameAvailable) 1 else 0)
        parcel.writeByte(if (emailStatusAvailable) 1 else 0)
        parcel.writeByte(if (crmLastActivityAvailable) 1 else 0)
        parcel.writeByte(if (crmContactCreatedAvailable) 1 else 0)
        parcel.writeByte(if (companyWebsiteAvailable) 1 else 0)
        parcel.writeByte(if (companyRevenueAvailable) 1 else 0)
        parcel.writeByte(if (employeesAvailable) 1 else 0)
        parcel.writeByte(if (jobTitleAvailable) 1 else 0)
        parcel.writeByte(if (jobLevelAvailable) 1 else 0)
        parcel.writeByte(if (jobStartDateAvailable) 1 else 0)
        parcel.writeByte(if (linkedinNumberConnectionsAvailable) 1 else 0)
        parcel.writeByte(if (naicsCodeAvailable) 1 else 0)
        parcel.writeByte(if (sicCodeAvailable) 1 else 0)
        // pastebinKey is written as flag 191, between sicCodeAvailable and
        // recordModificationDateAvailable, the same neighbours it has in the declarations and in
        // the constructor.
        parcel.writeByte(if (pastebinKey) 1 else 0)
        parcel.writeByte(if (recordModificationDateAvailable) 1 else 0)
        parcel.writeByte(if (recordAdditionDateAvailable) 1 else 0)
        parcel.writeByte(if (sourceFileAvailable) 1 else 0)
        // Final value written; nothing follows it, so a parent parcel's next value begins right
        // after this flag.
        parcel.writeByte(if (passwordAvailable) 1 else 0)
    }

    /**
     * Returns 0 because the record holds only strings, ints and bytes and writes no file
     * descriptors, which is what a nonzero CONTENTS_FILE_DESCRIPTOR bit would announce.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion object CREATOR exposes it under the name the Parcelable machinery looks
     * up when it recreates BreachDetails instances, for example when reading them out of a Bundle
     * or Intent extras; a companion with another name would not be found.
     */
    companion object CREATOR : Parcelable.Creator<BreachDetails> {
        /**
         * Delegates to the Parcel constructor, so reading starts at the parcel's current position
         * and consumes the 213 values laid down by writeToParcel.
         */
        override fun createFromParcel(parcel: Parcel): BreachDetails {
            return BreachDetails(parcel)
        }

        /**
         * Returns an array of the requested size filled with nulls, used when typed arrays of
         * records are unparceled; the caller fills the slots afterwards, and a size of 0 yields an
         * empty array.
         */
        override fun newArray(size: Int): Array<BreachDetails?> {
            return arrayOfNulls(size)
        }
    }
}
