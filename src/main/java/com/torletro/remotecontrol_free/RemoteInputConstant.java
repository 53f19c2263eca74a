package com.torletro.remotecontrol_free;

/**
 * Input types run from 0 to 2. The MOUSEEVENTF values are single-bit flags and can be combined
 * with OR; for example, MOVE | ABSOLUTE = 0x8001.
 */
public class RemoteInputConstant {
  public static int INPUT_MOUSE = 0;
  static int INPUT_KEYBOARD = 1;
  static int INPUT_HARDWARE = 2;
  /**
  *
  * Mouse input event
  */
  // use for absolute coordinate
  static int MOUSEEVENTF_ABSOLUTE = 0x8000;

  // use for relative moving
  static int MOUSEEVENTF_MOVE = 0x0001;

  // left down into pressing status
  static int MOUSEEVENTF_LEFTDOWN = 0x0002;

  // left up into no pressing status
  static int MOUSEEVENTF_LEFTUP = 0x0004;

  // right down into pressing status
  static int MOUSEEVENTF_RIGHTDOWN = 0x0008;

  // right up into no pressing status
  static int MOUSEEVENTF_RIGHTUP = 0x0010;

  // middle down into pressing status
  static int MOUSEEVENTF_MIDDLEDOWN = 0x0020;

  // middle up into no pressing status
  static int MOUSEEVENTF_MIDDLEUP = 0x0040;

  // down into pressing status for 3 key
  static int MOUSEEVENTF_XDOWN = 0x0080;

  // up into no pressing status for 3 key
  static int MOUSEEVENTF_XUP = 0x0100;

  // relative wheel
  static int MOUSEEVENTF_WHEEL = 0x0800;
}
