/*
 * An empty public class with no fields or methods.
 */
package com.dorranix.dao;

public class UserDAOImpl {
}
