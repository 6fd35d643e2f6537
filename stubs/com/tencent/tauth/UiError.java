package com.tencent.tauth;

/** Stand-in for the QQ sign-in SDK's error; the stand-in's sign-in never fails. */
public class UiError {
}
