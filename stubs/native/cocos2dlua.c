/* STAND-IN for the Cocos2d-x Lua engine's native library libcocos2dlua.so: empty, so that
   System.loadLibrary("cocos2dlua") succeeds. Build: gcc -shared -fPIC -o target/native/libcocos2dlua.so stubs/native/cocos2dlua.c */
int cocos2dlua_stub(void) { return 0; }
