/* Part of the API server stand-in (see ApiServer): the calls of this area of the app. */
package nl.obbetix.stub;

class ContactApi {

    static void register(ApiServer server) {
    }
}
