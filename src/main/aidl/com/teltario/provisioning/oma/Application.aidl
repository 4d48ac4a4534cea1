package com.teltario.provisioning.oma;

parcelable Application;
