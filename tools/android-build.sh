#!/usr/bin/env bash
# The Android build steps Maven has no plugin for, run in generate-sources with the JDK's home as $1:
# unpack the AARs' classes into target/classes (Maven puts no AAR on a class path), make R and
# target/resources.ap_ with Debian's aapt, and build the face library's JNI half with g++.
set -euo pipefail
java_home=$1
t=target
rm -rf $t/aar
mkdir -p $t/classes $t/generated-sources/r $t/model/raw $t/native
res=()
for aar in $t/aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done

# The face model is Debian's (libdlib-data); it is packed as R.raw.shape_predictor, stored uncompressed.
ln -sf /usr/share/dlib/shape_predictor_68_face_landmarks.dat $t/model/raw/shape_predictor.dat
aapt package -f -m --auto-add-overlay -0 dat \
    -M src/main/AndroidManifest.xml -S src/main/res -S $t/model "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.recyclerview:android.support.coordinatorlayout \
    -F $t/resources.ap_

so=$t/native/libandroid_dlib.so
if [ ! -f $so ] || [ -n "$(find src/main/cpp -newer $so)" ]; then
    g++ -O2 -std=c++17 -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" -I/usr/include/opencv4 \
        src/main/cpp/*.cpp -o $so -ldlib -lopencv_core -lopencv_imgproc -lopencv_photo -llapack -lblas
fi
