package app.scan.oas;

/**
 * What the on-access scanners share while the launcher runs them.
 */
public class OasScanContext {
}
