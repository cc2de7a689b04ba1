/*
 * Declares a generic class ResultSubscriber with no members or behavior.
 */
package com.welsanex.book.net

class ResultSubscriber<T>
