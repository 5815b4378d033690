/**
 * Declares the module and exports its common package, with the atomic file-write helper, to other
 * modules.
 */
module pro.javacard.beefy.common {
    exports pro.javacard.beefy.common;
}
