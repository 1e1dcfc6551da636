/*
 * Empty options type required by both sendMessage calls; it carries no fields.
 */
package com.syroren.model;

public class MessagingOptions {
}
