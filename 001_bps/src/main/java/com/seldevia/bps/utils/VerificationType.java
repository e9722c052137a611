package com.seldevia.bps.utils;

/**
 * The verifications types supported.
 */
enum VerificationType
{
    /**
     * Docapp is one of the supported verification targets.
     */
    Docapp,
    Docbase,
}
