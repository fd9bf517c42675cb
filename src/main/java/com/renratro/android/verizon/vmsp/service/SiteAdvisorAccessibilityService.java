/*
 * Watches text-selection changes reported to this accessibility service and checks any URL it
 * finds in a browser address bar. When safe browsing is enabled, onAccessibilityEvent hands the
 * event source to validateUrl. extractUrl reads the URL from the node whose view id is the url_bar
 * id, or searches the parent's subtree for that id. isValidUrl and the repeat check then filter
 * the URL, and a UrlValidationTask is queued on a two-thread pool. configureService is called from
 * both onStart and onServiceConnected to set which events arrive, and checkSafeBrowsing and
 * buildWarningUrl are public helpers that take the service as a parameter.
 */
package com.renratro.android.verizon.vmsp.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.safebrowsing.UrlVerdict;
import com.renratro.android.util.util.ByteEncoder;
import com.renratro.android.verizon.vmsp.browsing.SafeBrowsingChecker;
import com.renratro.android.verizon.vmsp.browsing.SafeBrowsingCheckerProvider;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class SiteAdvisorAccessibilityService extends AccessibilityService
{
    static final Logger logger = LoggerFactory.getLogger( SiteAdvisorAccessibilityService.class );
    final Object lock = new Object();
    /**
     * Static, so it is shared by every instance of the service; it holds the last URL sent to the
     * executor and suppresses repeat checks of the same address.
     */
    private static String lastValidatedUrl;

    private SafeBrowsingChecker safeBrowsing;

    /**
     * Two worker threads run validations off the accessibility callback thread; after onDestroy
     * shuts it down, execute throws, and the catch in validateUrl logs that.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool( 2 );
    /**
     * When this equals the current URL, a repeat of lastValidatedUrl is still queued for
     * validation.
     */
    String pendingUrl;
    String defaultUrl = "http://www.google.com";
    /**
     * Group 1 takes the scheme, host and path up to a final prot.html or mprot.html,
     * case-insensitively; the trailing .* lets a query string follow so matches() can succeed on
     * the whole URL.
     */
    private static final Pattern PROTECTED_URL_PATTERN = Pattern.compile( "(https?://.*/m?prot\\.html).*", Pattern.CASE_INSENSITIVE );

    @Override
    public void onStart( Intent intent, int startId )
    {
        super.onStart( intent, startId );
        logger.debug( "MyAccessibilityService started" );
        configureService();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        executor.shutdown();
        logger.debug( " SiteAdvisorAccessibilityService onDestroy" );
    }

    @Override
    @TargetApi( 14 )
    public void onAccessibilityEvent( AccessibilityEvent event )
    {
        // The preference is read on every event, so turning safe browsing off takes effect without
        // reconfiguring the service.
        VerizonAppPrefs appSettings = (VerizonAppPrefs) AppSettings.getInstance( getApplicationContext() );
        if ( !appSettings.isSafeBrowsingEnabled() )
        {
            return;
        }

        int eventType = event.getEventType();
        AccessibilityNodeInfo source = null;
        try
        {
            source = event.getSource();
            // Nodes with no text cannot carry a URL, so they are skipped before any view-id
            // lookup.
            if ( source == null || TextUtils.isEmpty( source.getText() ) )
            {
                return;
            }
            long start = SystemClock.elapsedRealtime();
            this.validateUrl( source );
        }
        catch ( Exception e )
        {
            logger.debug( "SiteAdvisorAccessibilityService Exception occured in onAccessibilityEvent" );
        }
        finally
        {
            // The source node is recycled on every path, including the early return and an
            // exception in validateUrl.
            if ( source != null )
            {
                source.recycle();
            }
        }
    }

    @Override
    public void onInterrupt()
    {
    }

    @Override
    protected void onServiceConnected()
    {
        configureService();
    }

    @TargetApi( 18 )
    private void configureService()
    {
        AccessibilityServiceInfo info;
        // getServiceInfo exists from API 16; on older releases a fresh info object is filled in
        // instead.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
        {
            info = getServiceInfo();
        }
        else
        {
            info = new AccessibilityServiceInfo();
        }
        if ( null != info )
        {
            // Including not-important views keeps the address bar node visible, and reporting view
            // ids is what makes getViewIdResourceName return the ids compared in extractUrl and
            // isUrlBar.
            info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS | AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
            // Only text-selection changes are delivered, which are what the address bar emits as
            // its contents change.
            info.eventTypes = AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            // Events of the same type are batched for at most 10 ms before delivery.
            info.notificationTimeout = 10;
            this.setServiceInfo( info );
        }
    }

    @TargetApi( 14 )
    private void validateUrl( AccessibilityNodeInfo source )
    {
        String url = extractUrl( source );
        if ( isValidUrl( url ) )
        {
            // url is non-null here because isValidUrl passed, so this skips only a URL equal to
            // lastValidatedUrl that is not also pendingUrl; for example, last = "a", pending =
            // null and url = "a" returns, while pending = "a" lets "a" through again.
            if ( ( null == url || url.equals( lastValidatedUrl ) ) && ( null == pendingUrl || !url.equals( pendingUrl ) ) )
                return;

            // Recorded before the task runs, so further events for the same URL are dropped while
            // the first check is still queued.
            lastValidatedUrl = url;
            logger.debug( " SiteAdvisorAccessibilityService validateURL  = " + url );

            try
            {
                synchronized ( lock )
                {
                    executor.execute( new UrlValidationTask( this, url ) );
                }
            }
            catch ( Exception e )
            {
                logger.error( "SiteAdvisorAccessibilityService error while validating url", e );
            }
        }
    }

    @TargetApi( 18 )
    private String extractUrl( AccessibilityNodeInfo source )
    {
        String url = null;
        int actions = source.getActions();
        // A node whose action bitmask lacks ACTION_FOCUS cannot be the address bar.
        if ( ( actions & AccessibilityNodeInfo.ACTION_FOCUS ) == 0 )
        {
            // Not focusable -- not a control of interest.
            return url;
        }
        String id = source.getViewIdResourceName();
        AccessibilityNodeInfo parent = null;
        // Without a view id on the source, the address bar is looked for among the parent's
        // descendants; with one, the source itself must be the address bar.
        if ( TextUtils.isEmpty( id ) )
        {
            try
            {
                parent = source.getParent();
                url = findUrlInChildren( parent );
            }
            catch ( Exception e )
            {
                //swallow
            }
            finally
            {
                if ( parent != null )
                {
                    parent.recycle();
                }
            }
        }
        else
        {
            if ( ! "com.android.chrome:id/url_bar".equalsIgnoreCase( id ) )
            {
                return null;
            }

            CharSequence text = source.getText();
            if ( null != text )
            {
                url = text.toString();
            }
        }
        return url;
    }

    @TargetApi( 18 )
    private String findUrlInChildren( AccessibilityNodeInfo parent )
    {
        String url = null;
        if ( null != parent )
        {
            // The search covers the parent's whole subtree, so it can return sibling and nested
            // nodes; the first url_bar with text wins because of the url == null guard.
            List<AccessibilityNodeInfo> nodes = parent.findAccessibilityNodeInfosByViewId( "com.android.chrome:id/url_bar" );
            for ( AccessibilityNodeInfo node : nodes )
            {
                try
                {
                    if ( isUrlBar( node ) && url == null )
                    {
                        CharSequence text = node.getText();
                        if ( null != text )
                        {
                            url = text.toString();
                        }
                    }
                }
                catch ( Exception e )
                {
                    //swallow
                }
                finally
                {
                    // Every returned node is recycled, including those after the first match.
                    if ( node != null )
                    {
                        node.recycle();
                    }
                }
            }
        }
        return url;
    }

    @TargetApi( 18 )
    private boolean isUrlBar( AccessibilityNodeInfo node )
    {
        return null != node && "com.android.chrome:id/url_bar".equalsIgnoreCase( node.getViewIdResourceName() );
    }

    public boolean isValidUrl( CharSequence urlString )
    {
        return !TextUtils.isEmpty( urlString ) && !urlString.toString().contains( " " ) && !isSaLiveUrl( urlString );
    }

    private boolean isSaLiveUrl( CharSequence urlString )
    {
        return urlString != null && urlString.toString().startsWith( "www.sa-live.com" );
    }

    public UrlVerdict checkSafeBrowsing( String url )
    {
        // The checker is fetched from the provider on each call and kept in the field.
        safeBrowsing = SafeBrowsingCheckerProvider.getChecker();
        return safeBrowsing.checkUrl( getApplicationContext(), url );
    }

    // Points the warning page URL at the mprot2 page and appends the encoded original URL.
    public String buildWarningUrl( String warnUrl, String url )
    {
        // matcher on a null warnUrl throws a NullPointerException before the null checks on the
        // next lines are reached.
        final Matcher m = PROTECTED_URL_PATTERN.matcher( warnUrl );
        final String protectedUrl = null != m && m.matches() ? m.group( 1 ) : null;
        warnUrl = null != warnUrl && null != protectedUrl ? warnUrl.replace( protectedUrl, "https://warning.example/mprot2.html" ) : warnUrl;
        final String lksu = encodeUrlParam( url );
        final StringBuilder sb = new StringBuilder();
        // The encoded original URL and two fixed flags are appended with "&", so warnUrl is
        // expected to already carry a query string.
        sb.append( warnUrl ).append( "&lksu=" ).append( lksu ).append( "&sabp=true" ).append( "&vascheme=sablkv2" );
        return sb.toString();
    }

    private String encodeUrlParam( String url )
    {
        try
        {
            return ByteEncoder.encode( url.getBytes( "UTF-8" ), true );
        }
        catch ( UnsupportedEncodingException e )
        {
            // UTF-8 is always available on Java, so this wrap only makes the method free of
            // checked exceptions.
            throw new RuntimeException( e );
        }
    }
}
