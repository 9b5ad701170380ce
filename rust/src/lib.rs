//! The native library "rust" that ZenmetraWebTexture loads: `gethash` hashes a page's pixels.
//! No crates can be fetched here, so it calls the JNI function table itself.

use std::ffi::c_void;
use std::os::raw::c_char;

/// JNIEnv*: a pointer to the pointer to the JNI function table.
type JniEnv = *mut *const *const c_void;
type JObject = *mut c_void;

// Indices in the JNI function table, as the JNI specification numbers them.
const NEW_STRING_UTF: usize = 167;
const GET_ARRAY_LENGTH: usize = 171;
const GET_BYTE_ARRAY_REGION: usize = 200;

unsafe fn jni_function(env: JniEnv, index: usize) -> *const c_void {
    *(*env).add(index)
}

/// 64-bit FNV-1a over the pixel bytes, then over width and height as 4 little-endian bytes each.
fn hash(pixels: &[u8], width: i32, height: i32) -> u64 {
    let size = [width.to_le_bytes(), height.to_le_bytes()].concat();
    pixels.iter().chain(size.iter()).fold(0xcbf29ce484222325, |hash, byte| {
        (hash ^ *byte as u64).wrapping_mul(0x100000001b3)
    })
}

/// `native String gethash(byte[] data, int width, int height)`: the hash as 16 lowercase hex digits.
#[no_mangle]
pub unsafe extern "system" fn Java_com_zenmetra_webview_ZenmetraWebTexture_gethash(
    env: JniEnv,
    _this: JObject,
    data: JObject,
    width: i32,
    height: i32,
) -> JObject {
    let get_array_length: extern "system" fn(JniEnv, JObject) -> i32 =
        std::mem::transmute(jni_function(env, GET_ARRAY_LENGTH));
    let get_byte_array_region: extern "system" fn(JniEnv, JObject, i32, i32, *mut u8) =
        std::mem::transmute(jni_function(env, GET_BYTE_ARRAY_REGION));
    let new_string_utf: extern "system" fn(JniEnv, *const c_char) -> JObject =
        std::mem::transmute(jni_function(env, NEW_STRING_UTF));

    let length = get_array_length(env, data);
    let mut pixels = vec![0u8; length as usize];
    get_byte_array_region(env, data, 0, length, pixels.as_mut_ptr());
    let text = format!("{:016x}\0", hash(&pixels, width, height));
    new_string_utf(env, text.as_ptr() as *const c_char)
}
