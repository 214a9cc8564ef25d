/*
 * Declares an empty package-private class with no members.
 */
package com.belraria.messagingexport;

class MessagingDataHandlerClosure
{
}
