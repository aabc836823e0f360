/*
 * Declares an empty public class UserTool with no members.
 */
package com.jalrirel.xms.tools;

public class UserTool {
}
