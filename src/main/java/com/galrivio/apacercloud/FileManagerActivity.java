package com.galrivio.apacercloud;

import android.app.Activity;

/**
 * Document picker that MediaHelper.launchPicker starts by class name for MediaType.Document.
 * It exists so the start resolves; picking a document is a later issue.
 */
public class FileManagerActivity extends Activity {

}
