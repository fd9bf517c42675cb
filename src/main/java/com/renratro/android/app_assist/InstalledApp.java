/*
 * Holds one installed app for privacy listings and can pass between components as a Parcelable. It
 * keeps the uid, display name, hash, trust flag, privacy impact score, category flags and install
 * time. writeToParcel and the Parcel constructor share a fixed layout: a string array, a ten-slot
 * boolean array, a long and an int. The ApplicationInfo, sort index and category string are not
 * parceled, so a rebuilt instance has no app info; loadIcon then falls back to the default icon,
 * and getInstallTime relies on the parceled time. The parse methods pull one category value out of
 * brace-delimited text.
 */
package com.renratro.android.app_assist;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.renratro.android.util.util.AppFilterUtils;

import java.io.File;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * The PrivacyModel objects that can be serialized
 */
public class InstalledApp implements Parcelable
{
    private static final Logger logger = LoggerFactory.getLogger( InstalledApp.class );

    private int sortIndex = 0;

    /**
     * This is the application name, not the file name.
     */
    private String appName = "";
    /**
     * The uid and name start empty, but the constructors assign them exactly as given, null
     * included.
     */
    private String appUid = "";

    private boolean trusted = false;
    private int privacyImpact = 0;
    private String hash = "";
    private boolean identityCategory = false;
    private boolean communicationCategory = false;
    private boolean locationCategory = false;
    private boolean resourceCategory = false;

    private boolean games = false;
    private boolean networking = false;
    private boolean navigation = false;
    private boolean other = false;

    private boolean privacyFlagged = false;

    /**
     * Set only through setCategory and not parceled, so it is null after unparceling.
     */
    private String category = null;

    /**
     * Android rebuilds parceled instances through this public static CREATOR field.
     */
    public static final Parcelable.Creator<InstalledApp> CREATOR = new InstalledAppCreator();

    /**
     * -1 means not yet known; getInstallTime fills it on first use when app info is available.
     */
    private long installTime = -1;

    /**
     * Not written to the parcel, so it is null after unparceling. It is also null after the
     * constructor that takes no app info, until setAppInfo is called.
     */
    private ApplicationInfo appInfo;

    public InstalledApp( ApplicationInfo appInfo, boolean trusted, int privacyImpact, String appUid, String appName )
    {
        super();
        // The given ApplicationInfo is later used for the icon, the install time and the
        // system-app check.
        this.appInfo = appInfo;

        this.trusted = trusted;
        this.privacyImpact = privacyImpact;
        this.appUid = appUid;
        this.appName = appName;
    }

    @SuppressWarnings( "boxing" )
    InstalledApp( Parcel in )
    {
        // Reads must match writeToParcel exactly: the strings as uid, name and hash, then the
        // booleans, then the long, then the int.
        String[] stringArray = in.createStringArray();
        this.appUid = stringArray[ 0 ];
        this.appName = stringArray[ 1 ];
        this.hash = stringArray[ 2 ];

        final boolean[] booleanArray = in.createBooleanArray();
        this.trusted = booleanArray[ 0 ];
        this.identityCategory = booleanArray[ 1 ];
        this.communicationCategory = booleanArray[ 2 ];
        this.locationCategory = booleanArray[ 3 ];
        this.resourceCategory = booleanArray[ 4 ];
        this.games = booleanArray[ 5 ];
        this.networking = booleanArray[ 6 ];
        // Slot 7 is privacyFlagged and slots 8 and 9 are navigation and other, which is not the
        // field declaration order. Any change must be made here and in writeToParcel together.
        this.privacyFlagged = booleanArray[ 7 ];
        this.navigation = booleanArray[ 8 ];
        this.other = booleanArray[ 9 ];

        this.installTime = in.readLong();
        this.privacyImpact = in.readInt();
    }

    /**
     * Builds an instance with no ApplicationInfo, so the icon and install time use their fallbacks
     * until setAppInfo is called.
     */
    public InstalledApp( boolean trusted, int privacyImpact, String appUid, String appName )
    {
        this.trusted = trusted;
        this.privacyImpact = privacyImpact;
        this.appUid = appUid;
        this.appName = appName;
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @SuppressWarnings( "boxing" )
    @Override
    public void writeToParcel( Parcel out, int flags )
    {
        String[] stringArray = new String[ 3 ];
        stringArray[ 0 ] = this.appUid;
        stringArray[ 1 ] = this.appName;
        stringArray[ 2 ] = this.hash;
        out.writeStringArray( stringArray );

        // A new slot added here must also be read back in the Parcel constructor, or later values
        // are read from the wrong place.
        final boolean[] booleanArray = new boolean[ 10 ];
        booleanArray[ 0 ] = this.trusted;
        booleanArray[ 1 ] = this.identityCategory;
        booleanArray[ 2 ] = this.communicationCategory;
        booleanArray[ 3 ] = this.locationCategory;
        booleanArray[ 4 ] = this.resourceCategory;
        booleanArray[ 5 ] = this.games;
        booleanArray[ 6 ] = this.networking;
        booleanArray[ 7 ] = this.privacyFlagged;
        booleanArray[ 8 ] = this.navigation;
        booleanArray[ 9 ] = this.other;
        out.writeBooleanArray( booleanArray );

        // The raw field is written, so a time that was never computed goes out as -1.
        out.writeLong( this.installTime );
        out.writeInt( this.privacyImpact );
    }

    //region PROPERTIES:

    public void setHash( String hash )
    {
        this.hash = hash;
    }

    public String getHash()
    {
        return this.hash;
    }

    public void markGames()
    {
        games = true;
    }

    public void markNetworking()
    {
        networking = true;
    }

    public void markNavigation()
    {
        navigation = true;
    }

    public void markOther()
    {
        other = true;
    }

    public void markPrivacyFlagged()
    {
        privacyFlagged = true;
    }

    public void markLocation()
    {
        locationCategory = true;
    }

    public void markResource()
    {
        resourceCategory = true;
    }

    public void markIdentity()
    {
        identityCategory = true;
    }

    public void markCommunication()
    {
        communicationCategory = true;
    }

    public boolean isGames()
    {
        return games;
    }

    public boolean isNetworking()
    {
        return networking;
    }

    public boolean isNavigation()
    {
        return navigation;
    }

    public boolean isOther()
    {
        return other;
    }

    /**
     * other and privacyFlagged are left out, so an app marked only with markOther reports no
     * category.
     */
    public boolean hasAnyCategory()
    {
        return this.identityCategory || this.communicationCategory || this.locationCategory || this.resourceCategory ||
                this.games || this.networking || this.navigation;
    }

    public boolean isPrivacyFlagged()
    {
        return privacyFlagged;
    }

    public boolean isIdentity()
    {
        return identityCategory;
    }

    public boolean isCommunication()
    {
        return communicationCategory;
    }

    public boolean isLocation()
    {
        return locationCategory;
    }

    public boolean isResource()
    {
        return resourceCategory;
    }

    public String getAppName()
    {
        return appName;
    }

    public Drawable loadIcon( Context context ) throws RuntimeException
    {
        Drawable icon;
        // Without app info, for example after unparceling, the platform's default app icon is used
        // instead of asking the package manager.
        if ( null == appInfo )
        {
            logger.error( "Application info not set. Cannot find icon" );
            icon = context.getResources().getDrawable( android.R.drawable.sym_def_app_icon );
        }
        else
        {
            icon = context.getPackageManager().getApplicationIcon( appInfo );
        }
        return icon;
    }

    public void setAppInfo( ApplicationInfo appInfo )
    {
        this.appInfo = appInfo;
    }

    public String getAppUid()
    {
        return appUid;
    }

    public boolean isTrusted()
    {
        return trusted;
    }

    public int getPrivacyImpact()
    {
        return privacyImpact;
    }

    public void setPrivacyImpact( int privacyImpact )
    {
        this.privacyImpact = privacyImpact;
    }

    public void setCategory( String category )
    {
        this.category = category;
    }

    public String getCategory()
    {
        return category;
    }

    public long getInstallTime()
    {
        // The time is computed lazily from the last-modified time of the APK at sourceDir and then
        // cached. Without app info or sourceDir it stays -1, so the next call tries again. A file
        // that cannot be read gives 0 from File.lastModified, and that 0 is cached.
        if ( installTime < 0 )
        {
            if ( null != this.appInfo && null != this.appInfo.sourceDir )
            {
                String file = this.appInfo.sourceDir;
                installTime = ( new File( file ) ).lastModified();
            }
            else
            {
                installTime = -1;
            }
        }

        return installTime;
    }

    public boolean isSystemApp()
    {
        // Needs appInfo to be set, because the check is made on its flags by AppFilterUtils.
        return AppFilterUtils.isSystemApp( this.appInfo.flags );
    }

    public void setInstallTime( long time )
    {
        this.installTime = time;
    }

    public String parseIdentityCategory( String entry )
    {
        String result = null;

        if ( null != entry )
        {
            // Takes the text between the first '{' and the first '}', so the input must contain
            // both in that order or substring throws. Example: "x{Identity:high,Location:low}"
            // gives "Identity:high,Location:low".
            String part = entry.substring( entry.indexOf( '{' ) + 1, entry.indexOf( '}' ) );
            if ( null != part && part.contains( "Identity" ) )
            {
                String[] elements = part.split( "," );
                for ( int i = 0; i < elements.length; i++ )
                {
                    // Each comma-separated element containing Identity is split on ':' and its
                    // second part is kept, so the last match wins and an element without ':'
                    // throws. The example above yields "high". Spaces are not trimmed, so
                    // "Identity: high" yields " high".
                    if ( elements[ i ].contains( "Identity" ) )
                    {
                        String[] secondParts = elements[ i ].split( ":" );
                        result = secondParts[ 1 ].substring( 0, secondParts[ 1 ].length() );
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same extraction as parseIdentityCategory, keyed on Location: "{Identity:high,Location:low}"
     * gives "low".
     */
    public String parseLocationCategory( String entry )
    {
        String result = null;

        if ( null != entry )
        {
            String part = entry.substring( entry.indexOf( '{' ) + 1, entry.indexOf( '}' ) );
            if ( null != part && part.contains( "Location" ) )
            {
                String[] elements = part.split( "," );
                for ( int i = 0; i < elements.length; i++ )
                {
                    if ( elements[ i ].contains( "Location" ) )
                    {
                        String[] secondParts = elements[ i ].split( ":" );
                        result = secondParts[ 1 ].substring( 0, secondParts[ 1 ].length() );
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same extraction, keyed on Communication. Returns null when the input is null or the braced
     * part has no such element.
     */
    public String parseCommunicationCategory( String entry )
    {
        String result = null;

        if ( null != entry )
        {
            String part = entry.substring( entry.indexOf( '{' ) + 1, entry.indexOf( '}' ) );
            if ( null != part && part.contains( "Communication" ) )
            {
                String[] elements = part.split( "," );
                for ( int i = 0; i < elements.length; i++ )
                {
                    if ( elements[ i ].contains( "Communication" ) )
                    {
                        String[] secondParts = elements[ i ].split( ":" );
                        result = secondParts[ 1 ].substring( 0, secondParts[ 1 ].length() );
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same extraction, keyed on Resource. Matching is by substring, so any element whose text
     * contains Resource anywhere is taken.
     */
    public String parseResourceCategory( String entry )
    {
        String result = null;

        if ( null != entry )
        {
            String part = entry.substring( entry.indexOf( '{' ) + 1, entry.indexOf( '}' ) );
            if ( null != part && part.contains( "Resource" ) )
            {
                String[] elements = part.split( "," );
                for ( int i = 0; i < elements.length; i++ )
                {
                    if ( elements[ i ].contains( "Resource" ) )
                    {
                        String[] secondParts = elements[ i ].split( ":" );
                        result = secondParts[ 1 ].substring( 0, secondParts[ 1 ].length() );
                    }
                }
            }
        }

        return result;
    }

    //endregion

    @Override
    public String toString()
    {
        // The installTime field is printed as stored, so it shows -1 until getInstallTime or
        // setInstallTime has filled it. category_status is the result of hasAnyCategory.
        final StringBuilder sb = new StringBuilder();
        sb.append( "{" ).append( "[ApplicationUid: " ).append( this.appUid ).append( "]" ).append( "[Trusted?: " )
                .append( this.trusted ).append( "]" ).append( "[PrivacyImpact: " ).append( this.privacyImpact )
                .append( "]" ).append( "[ApplicationName: " ).append( this.appName ).append( "]" ).append( "[Hash: " )
                .append( this.hash ).append( "]" ).append( "[IdentityCategory?: " ).append( this.identityCategory )
                .append( "]" ).append( "[CommunicationCategory?: " ).append( this.communicationCategory ).append( "]" )
                .append( "[LocationCategory?: " ).append( this.locationCategory ).append( "]" )
                .append( "[ResourceCategory?: " ).append( this.resourceCategory ).append( "]" )
                .append( "[IdentityCategory?: " ).append( this.identityCategory ).append( "]" ).append( "[games?: " )
                .append( this.games ).append( "]" ).append( "[networking?: " ).append( this.networking ).append( "]" )
                .append( "[navigation?: " ).append( this.navigation ).append( "]" ).append( "[other?: " )
                .append( this.other ).append( "]" ).append( "[category_status?: " ).append( hasAnyCategory() )
                .append( "]" ).append( "[privacyFlagged?: " ).append( this.privacyFlagged ).append( "]" )
                .append( "[IinstallTime: " ).append( this.installTime ).append( "]" ).append( "}" );
        return sb.toString();
    }

}
