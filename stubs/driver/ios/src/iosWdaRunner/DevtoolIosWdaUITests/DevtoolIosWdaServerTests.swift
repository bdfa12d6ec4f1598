// Stand-in for the runner's UI-test source: only the driver version is read from it
// (by the library and by the xcodebuild stand-in). Not the real runner code.
enum DevtoolIosWdaServerTests {
    static let driverVersion = "1.4.0"
}
