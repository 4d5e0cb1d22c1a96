/*
 * Its constructor parameters lack val or var, so no value is stored.
 */
package fr.synonia.auth.api

class NRjAuthAppConfig(
    id: Int,
    env: String,
    opport: String,
    app: String,
    pckg: String,
    bol: Boolean,
) {

}
